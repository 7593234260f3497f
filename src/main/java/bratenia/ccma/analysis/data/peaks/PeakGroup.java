package bratenia.ccma.analysis.data.peaks;

/**
 * Models of one or more compounds, each with its peaks.
 */
public interface PeakGroup
{
    /**
     * The number of peaks of the compound at compoundIndex in this group.
     */
    int getPeakCount(int compoundIndex);
}
