package bratenia.ccma.app.ui.controls.preview;

/**
 * A line to preview: intensities on a ppm axis from startPpm (first point) to endPpm.
 */
public final class PreviewData
{
    private final double[] values;
    private final double startPpm;
    private final double endPpm;

    /**
     * The array is stored as given, so later changes to it show in the preview.
     */
    public PreviewData(double[] values, double startPpm, double endPpm)
    {
        this.values = values;
        this.startPpm = startPpm;
        this.endPpm = endPpm;
    }

    public double[] getValues()
    {
        return values;
    }

    public double getStartPpm()
    {
        return startPpm;
    }

    public double getEndPpm()
    {
        return endPpm;
    }
}
