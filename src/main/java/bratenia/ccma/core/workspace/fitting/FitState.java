package bratenia.ccma.core.workspace.fitting;

/**
 * Marks a part of a workspace context (FitState role).
 */
public interface FitState
{
}
