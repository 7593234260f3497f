package bratenia.ccma.core.workspace.base;

/**
 * Marks a part of a workspace context (Viewer role).
 */
public interface Viewer
{
}
