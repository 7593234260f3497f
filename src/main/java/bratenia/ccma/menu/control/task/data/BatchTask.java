/*
 * Opens one of six batch wizards, chosen by an integer kind, over a single compound source built
 * from the session's library. run wraps the library's compounds in a named set, creates the wizard
 * and copies the session's window-enforcement setting into the wizard's fit options. On Finish it
 * hands the wizard to a BatchRun executed through the context. The wizard's stage is shown without
 * waiting, so run returns while the wizard is still open.
 */
package bratenia.ccma.menu.control.task.data;

import bratenia.ccma.batchedit.wizard.AutoFitWizard;
import bratenia.ccma.batchedit.wizard.BatchEditModel;
import bratenia.ccma.batchedit.wizard.BatchEditWizard;
import bratenia.ccma.batchedit.wizard.BatchRun;
import bratenia.ccma.batchedit.wizard.CompoundSnapWizard;
import bratenia.ccma.batchedit.wizard.LegacyAutoFitWizard;
import bratenia.ccma.batchedit.wizard.LinearFitWizard;
import bratenia.ccma.batchedit.wizard.ProfileImportWizard;
import bratenia.ccma.common.model.sets.CompoundSet;
import bratenia.ccma.common.model.sets.CompoundSource;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Opens the batch wizard of a kind: 0 legacy autofit, 1 autofit, 2 batch edit, 3 profile import,
 * 4 linear fit, 5 compound snap. The compounds to choose from are the session's library. On
 * Finish the wizard's operation runs over the chosen files (BatchRun).
 */
public final class BatchTask extends Command
{
    /**
     * Fixed identifier of the single library set offered to the wizards.
     */
    private static final UUID LIBRARY_ID = UUID.fromString("0c7d9a52-3e61-4b8f-a1d4-6f2e8b9c5d70");

    private final ProjectContext context;
    /**
     * Selects the wizard in create; any value outside 0 to 5 makes run throw
     * IllegalArgumentException.
     */
    private final int kind;

    public BatchTask(ProjectContext context, int kind)
    {
        super(true, false);
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run()
    {
        super.run();
        // Sources are ordered by name through the comparator, so two sources with the same name
        // would count as one entry in this set.
        SortedSet<CompoundSource> libraries = new TreeSet<>(Comparator.comparing(CompoundSource::getName));
        // The LinkedHashSet keeps the library's compound order and drops duplicate compounds.
        libraries.add(new CompoundSet(LIBRARY_ID, "Library",
                new LinkedHashSet<>(Arrays.asList(context.getState().getLibrary().getCompounds()))));
        // The next line reads the wizard's model as a BatchEditModel to pass on the session's
        // window-enforcement setting before the wizard is shown.
        Wizard wizard = create(libraries);
        ((BatchEditModel) wizard.getWizardModel()).getFitOptions().setWindowsEnforced(context.getState().isXformWindowsEnforced());
        // Finishing does not run the batch here; it passes a BatchRun command to context.execute.
        wizard.setOnFinish(() -> context.execute(new BatchRun(context, wizard)));
        wizard.getStage().show();
    }

    private Wizard create(SortedSet<CompoundSource> libraries)
    {
        // Case 3 takes no library set, because the profile import wizard is built from the context
        // alone.
        switch (kind)
        {
            case 0:
                return new LegacyAutoFitWizard(context, libraries);
            case 1:
                return new AutoFitWizard(context, libraries);
            case 2:
                return new BatchEditWizard(context, libraries);
            case 3:
                return new ProfileImportWizard(context);
            case 4:
                return new LinearFitWizard(context, libraries);
            case 5:
                return new CompoundSnapWizard(context, libraries);
            default:
                throw new IllegalArgumentException("no batch operation " + kind);
        }
    }
}
