package bratenia.ccma.core.ui.panes.status;

/**
 * How serious a status message is.
 */
public enum Severity
{
    INFO,
    OK,
    ERR
}
