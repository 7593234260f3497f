package bratenia.ccma.core.workspace.base;

/**
 * Marks a part of a workspace context (Document role).
 */
public interface Document
{
}
