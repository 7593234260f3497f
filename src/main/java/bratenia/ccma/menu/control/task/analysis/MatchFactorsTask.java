/*
 * Copies the session's spectrum and gives the copy the subtraction line as its intensities. For
 * each selected compound that has a library model and an assignment in the profile, it computes
 * two scores of the model against that spectrum. One line per compound goes into a single alert,
 * and compounds without a model or assignment are listed as not fitted. No selection or no
 * subtraction line gives a prompt and cancels.
 */
package bratenia.ccma.menu.control.task.analysis;

import bratenia.ccma.application.research.BinaryVectorWriter;
import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;

import java.util.Locale;

/**
 * Shows for each selected compound how well its fitted model matches the current residual (the
 * spectrum less the sum line): the correlation and overlap scores, in per cent. High scores mean
 * the residual still holds the compound's pattern.
 */
public class MatchFactorsTask extends Command
{
    private final ProjectContext context;

    public MatchFactorsTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        SessionState state = context.getState();
        double[] residual = state.getSubtractionLine();
        if (state.getSelection().isEmpty() || residual == null)
        {
            show("Select one or more compounds first.");
            setCancelled(true);
            return;
        }
        // The residual is put on a copy of the open spectrum so the scores are computed over the
        // spectrum's own points and axis.
        Spectrum residualSpectrum = new Spectrum(state.getSpectrum());
        residualSpectrum.setIntensities(residual);
        StringBuilder text = new StringBuilder("Match with the residual (correlation, overlap):\n\n");
        for (Compound c : state.getSelection())
        {
            PeakModel model = state.getLibrary().getModel(c);
            if (model == null || !state.getTransforms().isAssigned(c))
                text.append(c.getName()).append(": not fitted\n");
            else
            {
                double[] scores = BinaryVectorWriter.computeOverlapScores(model, residualSpectrum);
                // scores[0] is printed as the correlation and scores[1] as the overlap, in the
                // order the header names them.
                text.append(String.format(Locale.ROOT, "%s: %.1f %%, %.1f %%%n", c.getName(), scores[0], scores[1]));
            }
        }
        show(text.toString());
    }

    private void show(String text)
    {
        Alerts.show(context.getOwnerWindow(), text, "Match Factors", Alerts.INFORMATION, true);
    }
}
