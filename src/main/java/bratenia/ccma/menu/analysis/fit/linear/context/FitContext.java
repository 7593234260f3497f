package bratenia.ccma.menu.analysis.fit.linear.context;

import bratenia.ccma.core.data.library.LibraryDatabase;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.menu.analysis.CompoundLibrary;
import bratenia.utils.tasks.QpConstraints;
import bratenia.utils.tasks.QpProblem;

/**
 * What a concentration fit works with besides its compounds and settings: where it reports
 * progress, what tells it that the user cancelled, the library its models come from, and the
 * residual, i.e. the sum line of the profiled compounds that are not being fitted, which the fit
 * takes off the spectrum first. The default context uses the shipped library and no residual.
 */
public class FitContext implements QpProblem, QpConstraints
{
    /**
     * progress and monitor may be null; setProgress and isCancelled then do nothing and report not
     * cancelled.
     */
    private final QpProblem progress;
    private final QpConstraints monitor;
    private final CompoundLibrary library;
    private final double[] residual;
    private final IdealTransforms transforms;
    private final Spectrum spectrum;

    public FitContext()
    {
        // Only the library is set; a null residual means nothing is taken off the spectrum before
        // the fit.
        this(null, null, null, LibraryDatabase.getLibrary(), null, null, null, null);
    }

    /**
     * @param selection not used by the linear fit
     * @param settings not used by the linear fit
     */
    public FitContext(QpProblem progress, QpConstraints monitor, Object selection, CompoundLibrary library,
            double[] residual, Object settings, IdealTransforms transforms, Spectrum spectrum)
    {
        this.progress = progress;
        this.monitor = monitor;
        this.library = library;
        this.residual = residual;
        this.transforms = transforms;
        this.spectrum = spectrum;
    }

    public CompoundLibrary getLibrary()
    {
        return library;
    }

    /** The other compounds' sum line, or null. */
    public double[] getResidual()
    {
        return residual;
    }

    public IdealTransforms getTransforms()
    {
        return transforms;
    }

    public Spectrum getSpectrum()
    {
        return spectrum;
    }

    @Override
    public void setProgress(double fraction)
    {
        // Without a progress target the fraction is dropped.
        if (progress != null)
            progress.setProgress(fraction);
    }

    @Override
    public boolean isCancelled()
    {
        // Without a monitor the fit is never cancelled.
        return monitor != null && monitor.isCancelled();
    }
}
