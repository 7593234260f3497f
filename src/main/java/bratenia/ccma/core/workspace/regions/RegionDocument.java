package bratenia.ccma.core.workspace.regions;

/**
 * Marks a part of a workspace context (RegionDocument role).
 */
public interface RegionDocument
{
}
