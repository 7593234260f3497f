package bratenia.ccma.core.ui.panes.status;

/**
 * A status message: its text and how serious it is.
 */
public final class SpectrumInfo
{
    private final String text;
    private final Severity severity;

    /**
     * Holds a message and its severity; neither can change afterwards.
     */
    public SpectrumInfo(String text, Severity severity)
    {
        this.text = text;
        this.severity = severity;
    }

    public String getText()
    {
        return text;
    }

    public Severity getSeverity()
    {
        return severity;
    }
}
