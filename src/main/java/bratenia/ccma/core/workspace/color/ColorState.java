package bratenia.ccma.core.workspace.color;

/**
 * Marks a part of a workspace context (ColorState role).
 */
public interface ColorState
{
}
