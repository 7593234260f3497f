/*
 * Builds the general batch edit wizard: a fresh BatchEditModel that starts with STAR as its
 * operation, followed by seven steps added in page order inside a BackgroundRunner task.
 */
package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.menu.Messages;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.batchedit.wizard.BatchEditModel.Operation;
import bratenia.utils.threads.BackgroundRunner;

import java.util.SortedSet;

public final class BatchEditWizard extends Wizard
    {
    public BatchEditWizard(final ProjectContext context, final SortedSet chosenLibraries)
        {
        super(new BatchEditModel(), Messages.batchEditWizardTitle$, false, context.getOwnerWindow());

        ((BatchEditModel)getWizardModel()).setOperation(Operation.STAR);

        // The order of the addStep calls is the page order, ending with file review and the
        // SummaryStep confirmation.
        BackgroundRunner.run(() ->
            {
            addStep(new FileSelectionStep(context, this, false));
            addStep(new OperationStep(this));
            addStep(new OperationSettingsStep(this));
            addStep(new ClearOperationStep(this));
            addStep(new CompoundSelectionStep(context, this, chosenLibraries));
            addStep(new FileReviewStep(this));
            addStep(new SummaryStep(this));
            });
        }
    }
