/*
 * Sets up a four-step wizard that applies SNAP_COMPOUNDS to a batch of files. Every model access
 * checks that the operation has not changed: getModel is routed through getBatchModel, which
 * throws IllegalStateException if the model holds any other operation.
 */
package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.batchedit.wizard.BatchEditModel.Operation;
import bratenia.utils.threads.BackgroundRunner;

import java.util.SortedSet;

/** A wizard dedicated to snapping compounds across a batch of files.
 *
 */
public class CompoundSnapWizard extends Wizard
    {
    public CompoundSnapWizard(final ProjectContext context, final SortedSet chosenLibraries)
        {
        super(new BatchEditModel(), "Compound Snapper",false, context.getOwnerWindow());
        ((BatchEditModel)getWizardModel()).setOperation(Operation.SNAP_COMPOUNDS);
        // The operation is set again after the steps are added; setOperation fires an event only
        // when the value changes, so repeating SNAP_COMPOUNDS fires nothing.
        BackgroundRunner.run(() ->
             {
             addStep(new FileSelectionStep(context, this, true));
             addStep(new CompoundSelectionStep(context, this, chosenLibraries));
             addStep(new FileReviewStep(this));
             addStep(new SummaryStep(this));
             ((BatchEditModel)getWizardModel()).setOperation(Operation.SNAP_COMPOUNDS);
             });
        }

    /** Returns the model, correctly typed, checking that it holds this wizard's operation. */
    public BatchEditModel getBatchModel()
        {
        BatchEditModel model = (BatchEditModel)super.getModel();
        // A null model is returned as it is, without the check.
        if ((model != null) && (model.getOperation() !=Operation.SNAP_COMPOUNDS ))
            throw new IllegalStateException();

        return model;
        }

    public @Override WizardModel getModel()
        {
        return getBatchModel();
        }
    }
