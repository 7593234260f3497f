package bratenia.ccma.menu.analysis.fit.prep;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.core.ui.dialogs.OptionDialog;
import bratenia.ccma.menu.ProjectContext;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Checks the compounds about to be fitted: those without a library model cannot be fitted. With
 * none fittable the fit is cancelled; with some, the user decides.
 */
public final class FitPrecheck
{
    /**
     * Option labels of the dialog below; the answer is checked against FIT.
     */
    static final String FIT = "Fit the Others";
    static final String CANCEL = "Cancel";

    private FitPrecheck()
    {
    }

    /** Whether the fit should be cancelled; may ask the user (FX thread). */
    public static boolean shouldCancel(ProjectContext context, Set compounds)
    {
        // compounds is raw; its elements are taken as Compound. A compound counts as missing when
        // the session library has no model for it.
        Set<Compound> missing = ((Set<Compound>) compounds).stream()
                .filter(c -> context.getState().getLibrary().getModel(c) == null).collect(Collectors.toSet());
        // Nothing missing, including an empty set: the fit goes ahead without asking.
        if (missing.isEmpty())
            return false;
        // Sorted so the listed names do not depend on set order.
        String names = missing.stream().map(Compound::getName).sorted().collect(Collectors.joining(", "));
        // All missing leaves nothing to fit, so the user is only told, not asked.
        if (missing.size() == compounds.size())
        {
            Alerts.show(context.getOwnerWindow(), "No library model exists for: " + names + ". Nothing can be fitted.",
                    "Fit Concentrations", Alerts.WARNING, true);
            return true;
        }
        // Only choosing FIT lets the fit go on; Cancel or closing the dialog cancels it.
        return OptionDialog.showOptions(context.getOwnerWindow(), "No library model exists for: " + names
                + ". These compounds cannot be fitted.", "Fit Concentrations", OptionDialog.WARNING, false, FIT, CANCEL) != FIT;
    }
}
