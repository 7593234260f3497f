/*
 * Sets up the legacy auto-fit batch wizard: file selection, compound selection, review and
 * summary, all reading one BatchEditModel fixed to LEGACYAUTO_FIT. getModel and getBatchModel both
 * throw IllegalStateException when the model holds another operation, so a setOperation call
 * elsewhere is caught at the next model access.
 */
package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.menu.Messages;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.batchedit.wizard.BatchEditModel.Operation;
import bratenia.utils.threads.BackgroundRunner;

import java.util.SortedSet;

/** LegacyAutoFit the library for all the Cnx Files.  */
public class LegacyAutoFitWizard extends Wizard
    {
    public LegacyAutoFitWizard(final ProjectContext context, final SortedSet chosenLibraries)
        {
        super(new BatchEditModel(), Messages.batchAutoFitWizardTitle$, false, context.getOwnerWindow());
        ((BatchEditModel)getWizardModel()).setOperation(Operation.LEGACYAUTO_FIT);
        // The steps are added inside the task and LEGACYAUTO_FIT is then set once more; if it is
        // still set, the change check in setOperation fires no event.
        BackgroundRunner.run(() ->
                {
                addStep(new FileSelectionStep(context, this, true));
                addStep(new CompoundSelectionStep(context, this, chosenLibraries));
                addStep(new FileReviewStep(this));
                addStep(new SummaryStep(this));
                ((BatchEditModel)getWizardModel()).setOperation(Operation.LEGACYAUTO_FIT);
                });
        }

    /** Returns the model, correctly typed, checking that it holds this wizard's operation. */
    public BatchEditModel getBatchModel()
        {
        BatchEditModel model = (BatchEditModel)super.getModel();
        // A null model passes through unchecked.
        if ((model != null) && (model.getOperation() != Operation.LEGACYAUTO_FIT))
            throw new IllegalStateException();

        return model;
        }

    public @Override WizardModel getModel()
        {
        return getBatchModel();
        }

    }
