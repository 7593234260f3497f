package bratenia.ccma.core.model.peaks;

import bratenia.utils.ranges.Region2;

/**
 * A peak model whose regions (clusters) can be shifted.
 */
public interface ShiftedPeak
{
    /** The ppm range the region covers, at its shifted position when shifted is true. */
    Region2 getShiftRange(int regionIndex, boolean shifted);
}
