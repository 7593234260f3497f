package bratenia.ccma.fit.linear;

/**
 * Options of a batch autofit: whether each cluster stays within its transform window around its
 * library position (as the main window's transform windows flag says).
 */
public class FitOptions
{
    /**
     * Defaults to true: windows are enforced unless a caller turns them off.
     */
    private boolean windowsEnforced = true;

    public boolean isWindowsEnforced()
    {
        return windowsEnforced;
    }

    public void setWindowsEnforced(boolean windowsEnforced)
    {
        this.windowsEnforced = windowsEnforced;
    }
}
