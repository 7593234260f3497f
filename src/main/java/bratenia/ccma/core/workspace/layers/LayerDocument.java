package bratenia.ccma.core.workspace.layers;

/**
 * Marks a part of a workspace context (LayerDocument role).
 */
public interface LayerDocument
{
}
