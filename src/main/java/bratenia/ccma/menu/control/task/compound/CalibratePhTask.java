/*
 * For each profile compound with both a library pH-shift entry and a model, reads the shifted
 * centre of the entry's cluster and turns it into a pH. The defined values are averaged and
 * offered in a dialog next to the spectrum's current pH metadata. Only a press of Set pH stores
 * the two-decimal text as the spectrum's pH and marks the session changed. Any other answer, or no
 * compound that gives a pH, cancels the command.
 */
package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.core.ui.dialogs.OptionDialog;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.analysis.CompoundLibrary;
import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;
import bratenia.utils.threads.BackgroundRunner;

import java.util.Locale;

/**
 * Proposes the spectrum's pH from the fitted shift of each pH-sensitive compound in the profile
 * (Henderson-Hasselbalch with the library's pKa and acid and base shifts), the mean of those that
 * give one; on acceptance the spectrum's pH is set and the session marked changed.
 */
public class CalibratePhTask extends Command
{
    private static final String SET = "Set pH";

    private final ProjectContext context;

    public CalibratePhTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        SessionState state = context.getState();
        CompoundLibrary library = state.getLibrary();
        StringBuilder text = new StringBuilder();
        double sum = 0.0;
        int count = 0;
        if (state.getTransforms() != null)
            for (Compound c : state.getTransforms().getCompounds())
            {
                CompoundLibrary.PhShift ph = library.getPhShift(c);
                PeakModel model = library.getModel(c);
                // Compounds without a pH entry or a model are skipped and do not appear in the
                // listing.
                if (ph == null || model == null)
                    continue;
                double shift = model.getCentre(ph.getCluster(), true);
                double value = ph.phAt(shift);
                // A NaN pH is listed as out of range but left out of the sum and count, so it does
                // not pull the mean.
                if (Double.isNaN(value))
                    text.append(String.format(Locale.ROOT, "%s at %.3f ppm: outside its pH range%n", c.getName(), shift));
                else
                {
                    text.append(String.format(Locale.ROOT, "%s at %.3f ppm: pH %.2f%n", c.getName(), shift, value));
                    sum += value;
                    count++;
                }
            }
        if (count == 0)
        {
            // Empty text means no compound had a pH entry at all; otherwise the listing shows why
            // each one gave no pH.
            String reason = text.length() == 0 ? "The profile holds no pH-sensitive compound." : text.toString();
            Alerts.show(context.getOwnerWindow(), reason + "\nNo pH can be proposed.", "Propose pH", Alerts.INFORMATION, true);
            setCancelled(true);
            return;
        }
        // Example: pH 7.12 and 7.20 average to 7.16, stored as the text "7.16".
        String proposed = String.format(Locale.ROOT, "%.2f", sum / count);
        String current = state.getSpectrum().getMetadata(Spectrum.PH);
        text.append(String.format("%nProposed pH: %s (now %s)", proposed, current == null ? "not set" : current));
        // SET.equals is used so a null result, as from a closed dialog, also cancels.
        if (!SET.equals(OptionDialog.showOptions(context.getOwnerWindow(), text.toString(), "Propose pH", OptionDialog.QUESTION, false, SET, "Cancel")))
        {
            setCancelled(true);
            return;
        }
        // The pH metadata and the dirty flag are changed together in one runAndWait task, after
        // the dialog is closed.
        BackgroundRunner.runAndWait(() -> {
            state.getSpectrum().setMetadata(Spectrum.PH, proposed);
            state.setDirty(true);
        });
    }
}
