package bratenia.ccma.core.workspace.regions;

/**
 * Marks a part of a workspace context (RegionState role).
 */
public interface RegionState
{
}
