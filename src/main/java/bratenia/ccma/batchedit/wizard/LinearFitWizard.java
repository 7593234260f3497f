package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.batchedit.wizard.BatchEditModel.Operation;
import bratenia.utils.threads.BackgroundRunner;

import java.util.SortedSet;

/** LinearFit the library for all the Cnx Files.  */
public class LinearFitWizard extends Wizard
    {
        public LinearFitWizard(final ProjectContext context, final SortedSet chosenLibraries)
            {
            super(new BatchEditModel(), "Batch Concentration Optimizer", false, context.getOwnerWindow());
            // The stage is sized to its scene before any steps are added.
            getStage().sizeToScene();
            ((BatchEditModel) getWizardModel()).setOperation(Operation.LINEAR_FIT);
            // FittingOptionsStep comes after file review and before the summary, so the fit settings
            // are shown before confirming.
            BackgroundRunner.run(() ->
                    {
                    addStep(new FileSelectionStep(context, this, true));
                    addStep(new CompoundSelectionStep(context, this, chosenLibraries));
                    addStep(new FileReviewStep(this));
                    addStep(new FittingOptionsStep(context, this));
                    addStep(new SummaryStep(this));
                    ((BatchEditModel) getWizardModel()).setOperation(Operation.LINEAR_FIT);
                    });
            }

        /** Returns the model, correctly typed, checking that it holds this wizard's operation. */
        public BatchEditModel getBatchModel()
            {
            BatchEditModel model = (BatchEditModel) super.getModel();
            // Any operation other than the linear fit makes this throw, so a wrong model fails as
            // soon as it is read.
            if ((model != null) && (model.getOperation() != Operation.LINEAR_FIT))
                throw new IllegalStateException();

            return model;
            }

        public @Override WizardModel getModel()
            {
            return getBatchModel();
            }
    }
