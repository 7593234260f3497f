package bratenia.ccma.core.model.peaks;

import bratenia.utils.ranges.Region2;

/**
 * A source of the ppm regions of its peaks.
 */
public interface RegionSource
{
    /**
     * peakId is a region index; PeakModel answers with the cluster's range.
     */
    Region2 getRegion(int peakId, boolean shifted);
}
