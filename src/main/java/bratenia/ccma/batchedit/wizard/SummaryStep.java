/*
 * Shows a read-only confirmation of what the batch run will do, built from the shared
 * BatchEditModel. The constructor lays out one text flow, registers a model listener, fills the
 * text once and marks the step complete at once, since there is nothing to enter. The listener
 * reruns refreshSummary on model changes. refreshSummary picks message templates by operation,
 * fills in the compound and file counts, and replaces the text nodes. onLeave removes the
 * listener.
 */
package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.common.gui.text.ReflowingTextFlow;
import bratenia.ccma.core.ui.layout.FormattedText;
import bratenia.ccma.core.model.events.ChangeListener2;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.menu.Messages;
import bratenia.ccma.batchedit.wizard.BatchEditModel.ClearOption;
import bratenia.ccma.batchedit.wizard.BatchEditModel.Operation;

import com.google.common.base.Joiner;

import java.text.Format;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.scene.text.TextFlow;

/**
 * Confirmation step for a BatchEdit wizard.  This step is not editable.
 *
 */
@SuppressWarnings("nls")
final class SummaryStep extends WizardStep
    {
    // Format for the scale amount
    private static final Format concentrationFormat = ParameterRanges.largeRange.getFormat();

    // Layout variables
    private final TextFlow summaryText = new ReflowingTextFlow();

    /**
     * Kept so the same lambda instance can be passed to removeListener in onLeave.
     */
    private ChangeListener2 modelListener;


    /** Complete CTOR. */
    public SummaryStep(Wizard wizard)
        {
        super("summaryStep", wizard, Messages.batchEditWiz5Summary$);

        // initLayout must run before refreshSummary, which writes into summaryText's children;
        // registering the listener first means changes made while the step is shown also refresh
        // the text.
        initLayout();
        registerListener();

        refreshSummary();
        // Complete at once because the step has no inputs to validate.
        setComplete(true);
        }



    @Override
    protected void onLeave()
        {
        // Stops refreshes once the user moves off this step.
        unregisterListener();
        }


    //========= Local Methods ==========================================
    /** Lay out the summary text. */
    private void initLayout()
        {
        // In JavaFX Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the text flow's maximum
        // size is its preferred size.
        summaryText.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        summaryText.setStyle("-fx-line-spacing: 1.5em;");

        getChildren().add(summaryText);
        }


    /** Register a listener to update the summary if necessary. */
    private void registerListener()
        {
        // The observable argument is ignored; any event rebuilds the whole summary.
        modelListener = observable -> { refreshSummary(); };

        BatchEditModel model = (BatchEditModel)getWizard().getWizardModel();
        model.addListener(modelListener, new Object[0]);
        }


    /** Unregister our WizardModel listener. */
    private void unregisterListener()
        {
        BatchEditModel model = (BatchEditModel)getWizard().getWizardModel();
        model.removeListener(modelListener);
        }


    /** Maps each chosen clear option to its description. */
    private List clearDescriptions(EnumSet operations)
        {
        // A mutable ArrayList, which the CLEAR branch needs when it removes the last fragment.
        List fragments = new ArrayList();

        // EnumSet iterates in declaration order, so the fragments come as fits, stars, pins,
        // colours, whatever order the options were chosen in.
        for(ClearOption operation : (Iterable<ClearOption>)operations)
            {
            switch (operation)
                {
                case FIT:
                    fragments.add(Messages.batchEditWiz5ClearFitsTxt$);
                    break;
                case STAR:
                    fragments.add(Messages.batchEditWiz5ClearStarsTxt$);
                    break;
                case PIN:
                    fragments.add(Messages.batchEditWiz5ClearPinsTxt$);
                    break;
                case COLOR:
                    fragments.add(Messages.batchEditWiz5ClearColorsTxt$);
                    break;
                }
            }

        return fragments;
        }


    /** Generate an update Summary based on the state in the wizard model. */
    private void refreshSummary()
        {
        BatchEditModel model = (BatchEditModel)getWizard().getWizardModel();

        Operation operation = model.getOperation();
        // getCompounds returns a copy, and only its size is used.
        int       nModels   = model.getCompounds().size();
        // Zero or one compound gives the singular, and two or more gives the plural, as does
        // meaning all profiled compounds; so 1 is singular and 3 is plural.
        boolean   nPlural   = (nModels > 1 || model.isAllProfiled());   // if profiled, never got to compound selection step.

        String operationText = "";
        switch (operation)
            {
            case LEGACYAUTO_FIT:
                // The counted template goes through pluralize with nPlural, is filled with
                // nModels, and is then wrapped in the shared action template.
                String legacyFitDescription = Messages.printf(Messages.pluralize(Messages.batchEditWiz5FitDescTxt$, nPlural), nModels);    // Number of models to profile
                // Here pluralize's flag is isAutoFitIgnoreFit rather than a count, so this text
                // follows the ignore-fit setting.
                String ignoreFitText = Messages.pluralize(Messages.batchEditClobberFitsDescTxt$, model.isAutoFitIgnoreFit());
                operationText = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, legacyFitDescription) + "\n" + ignoreFitText;
                break;

            case AUTO_FIT:
                String fitAction;
                // With all profiled compounds no count is available, so a fixed text replaces the
                // counted one.
                if(model.isAllProfiled())
                    {
                    String fitDescription = Messages.batchEditWiz5FitDescTxt3$;
                    fitAction = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, fitDescription);
                    }
                else
                    {
                    String fitDescription = Messages.printf(Messages.pluralize(Messages.batchEditWiz5FitDescTxt$, nPlural), nModels);    // Number of models to profile
                    fitAction = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, fitDescription);
                    }
                //---- Warn that the automated fits overwrite existing files.
                operationText = fitAction + Messages.printf("\n[bold|Automated fits will be output as [i| inputFile_(fit attempt number).cnx] next to their source files.\nAny existing files will be overwritten.] ");
                break;

            case STAR:
                String starDescription = Messages.printf(Messages.pluralize(Messages.batchEditWiz5StarDescTxt$, nPlural), nModels);
                operationText = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, starDescription);
                break;

            case PIN:
                String pinDescription = Messages.printf(Messages.pluralize(Messages.batchEditWiz5PinDescTxt$, nPlural), nModels);
                operationText = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, pinDescription);
                break;

            case COLOR:
                String colorDescription = Messages.printf(Messages.pluralize(Messages.batchEditWiz5ColorDescTxt$, nPlural), nModels);
                operationText = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, colorDescription);
                break;

            case SCALE_CONC:
                // Uses the largeRange format held in concentrationFormat.
                String scaleAmount = concentrationFormat.format(model.getScaleAmount());

                String scaleDescription = Messages.printf(Messages.pluralize(Messages.batchEditWiz5ScaleDescTxt$, nPlural),
                                                          scaleAmount,
                                                          model.isAllProfiled() ? Messages.batchEditWiz5AllTxt$ : "" + nModels);
                operationText = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, scaleDescription);
                break;

            case LINEAR_FIT:
                String linearFitAction;
                // Only the counted form adds batchEditFitWarning1$; the second fit warning and the
                // backup warning follow in both forms.
                if (model.isAllProfiled())
                    {
                    String fitDescription = Messages.batchEditWiz5FitDescTxt2$;
                    linearFitAction = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, fitDescription);
                    }
                else
                    {
                    String fitDescription  = Messages.printf(Messages.pluralize(Messages.batchEditWiz5FitDescTxt$, nPlural), nModels);
                    linearFitAction = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, fitDescription) + "\n" + Messages.batchEditFitWarning1$;
                    }
                operationText = linearFitAction + "\n" + Messages.batchEditFitWarning2$  + "\n" +  Messages.batchEditBackupWarning$;
                break;

            case SNAP_COMPOUNDS:
                String snapAction;
                // Same layout as LINEAR_FIT: the first snap warning is added only for counted
                // compounds.
                if(model.isAllProfiled())
                    {
                    String fitDescription = Messages.batchSnapWiz5FitDescTxt$;
                    snapAction = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, fitDescription);
                    }
                else
                    {
                    String fitDescription  = Messages.printf(Messages.pluralize(Messages.batchSnapWiz5FitDescTxt2$, nPlural), nModels);
                    snapAction = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, fitDescription) + "\n" + Messages.batchSnapFitWarning1$;
                    }
                operationText = snapAction + "\n" + Messages.batchSnapFitWarning2$ + "\n" + Messages.batchEditBackupWarning$;
                break;

            case IMPORT_PROFILE:
                // The placeholders are filled with the compound count and the source profile path.
                String importDescription = Messages.printf(Messages.pluralize(Messages.batchEditWiz5ProfileDesc$, nPlural), nModels, model.getSourceProfile().toString());
                             operationText = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, importDescription);
                   // The ignore-fit flag also switches on the import warning here; wiping adds
                   // both the wipe warning and the backup warning.
                   if ( model.isAutoFitIgnoreFit())
                      operationText  = operationText +"\n" +  Messages.batchImportProfileWarn1$;
                   if(model.isWipeProfileBeforeImporting())
                      {
                      operationText  = operationText +"\n" + Messages.batchImportProfileWarn2$;
                      operationText  = operationText +"\n" + Messages.batchEditBackupWarning$;
                      }
                break;

            case CLEAR:
                // Worked join: three fragments A, B, C become "A, B, " then the and-text then "
                // C"; two become "A " then the and-text then " B"; one stands alone; none gives an
                // empty string.
                List<String> termsList = clearDescriptions(model.getClearOperations());

                // Format a natural join if more than one term being cleared.
                String andClause = null;
                // Removing the last term leaves the list that Joiner joins with commas.
                if (termsList.size() > 1)
                    andClause = termsList.remove(termsList.size() - 1);

                String terms = Joiner.on(", ").join(termsList);
                if (andClause != null)
                    {
                    // termsList no longer holds the last term, so the comma before the and-text
                    // appears only when at least two terms remain.
                    String comma = (termsList.size() > 1 ? ", " : " ");
                    terms += comma + Messages.batchEditWiz5ClearAndTxt$ + " " + andClause;
                    }

                // As in SCALE_CONC, the second placeholder is either the All text or the compound
                // count.
                String clearDescription = Messages.printf(Messages.pluralize(Messages.batchEditWiz5ClearDescTxt$, nPlural),
                                                          terms,
                                                          model.isAllProfiled() ? Messages.batchEditWiz5AllTxt$ : "" + nModels);

                operationText = Messages.printf(Messages.batchEditWiz5ActionDescTxt$, clearDescription);
                break;
            }

        // This counts cnx files, not compounds.
        int nFiles = model.getCnxFiles().size();

        // Plural only above one file; zero and one both take the singular form.
        String filesText = Messages.printf(Messages.pluralize(Messages.batchEditWiz5FilesDescTxt$, nFiles > 1), nFiles);

        // Generate the whole description
        String description = operationText + "\n" + filesText + "\n" + Messages.batchEditWiz5FinishDescTxt$;

        // setAll replaces the previous nodes, so repeated refreshes do not pile up text.
        summaryText.getChildren().setAll(FormattedText.createNodes(description));
        }
    }
