package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.batchedit.wizard.BatchEditModel.Operation;
import bratenia.utils.threads.BackgroundRunner;

/**
 * Wizard for importing a profile into a batch of files.
 *
 */
public class ProfileImportWizard extends Wizard
    {
    public ProfileImportWizard(final ProjectContext context)
        {
        // There is no compound selection step; ChooseFilesStep supplies what this import needs.
        super(new BatchEditModel(), "Batch Profile Import",  false, context.getOwnerWindow());
        ((BatchEditModel)getWizardModel()).setOperation(Operation.IMPORT_PROFILE);
        BackgroundRunner.run(() ->
            {
            addStep(new ChooseFilesStep(context, this));
            addStep(new FileReviewStep(this));
            addStep(new SummaryStep(this));
            ((BatchEditModel)getWizardModel()).setOperation(Operation.IMPORT_PROFILE);
            });
        }

    /** Returns the model, correctly typed, checking that it holds this wizard's operation. */
    public BatchEditModel getBatchModel()
        {
        BatchEditModel model = (BatchEditModel)super.getModel();
        // Any operation other than profile import makes this throw; a null model is returned as it
        // is.
        if ((model != null) && (model.getOperation() != Operation.IMPORT_PROFILE))
            throw new IllegalStateException();

        return model;
        }

    public @Override WizardModel getModel()
        {
        return getBatchModel();
        }
    }
