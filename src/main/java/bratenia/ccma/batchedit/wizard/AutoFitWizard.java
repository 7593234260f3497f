package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.batchedit.wizard.BatchEditModel.Operation;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.menu.ProjectContext;

import java.util.SortedSet;

/** Autofits the chosen compounds in a batch of .cnx files; each fit is written next to its file. */
public class AutoFitWizard extends Wizard
{
    public AutoFitWizard(ProjectContext context, SortedSet chosenLibraries)
    {
        super(new BatchEditModel(), "Batch Autofit", false, context.getOwnerWindow());
        ((BatchEditModel) getWizardModel()).setOperation(Operation.AUTO_FIT);
        addStep(new FileSelectionStep(context, this, true));
        addStep(new CompoundSelectionStep(context, this, chosenLibraries));
        addStep(new FileReviewStep(this));
        addStep(new FittingOptionsStep(context, this));
        addStep(new SummaryStep(this));
    }
}
