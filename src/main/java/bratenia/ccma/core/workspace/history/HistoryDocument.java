package bratenia.ccma.core.workspace.history;

/**
 * Marks a part of a workspace context (HistoryDocument role).
 */
public interface HistoryDocument
{
}
