package bratenia.ccma.core.workspace.labels;

/**
 * Marks a part of a workspace context (LabelState role).
 */
public interface LabelState
{
}
