package bratenia.ccma.core.workspace.document;

/**
 * Marks a part of a workspace context (DocumentInfo role).
 */
public interface DocumentInfo
{
}
