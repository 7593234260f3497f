package bratenia.ccma.session;

import bratenia.ccma.application.AppType;
import bratenia.ccma.overlay.ViewContext;

/**
 * The window of a profiling session in the suite's other programs: a view context whose spectra
 * carry a profile, so ideal and residual overlays apply to it as to the Profiler's window.
 */
public abstract class SessionContext extends ViewContext
{
    /**
     * The application type is handed to ViewContext as it is.
     */
    protected SessionContext(AppType applicationType)
    {
        super(applicationType);
    }
}
