package bratenia.ccma.core.workspace.peaks;

/**
 * Marks a part of a workspace context (PeakDocument role).
 */
public interface PeakDocument
{
}
