/*
 * Holds the texts that the Profiler's menus, commands, dialogs and batch wizards show, as public
 * static strings, together with formatting helpers that pass straight through to MessageBundle.
 * The static block hands the class to MessageBundle.load, which is the only code here that can
 * give the fields their values. Because reading any static field starts class initialization, that
 * load always runs before the first text is read. If it throws, the class fails to initialize and
 * every later use of it fails too.
 */
package bratenia.ccma.menu;

import bratenia.utils.text.MessageBundle;

/**
 * Texts of the Profiler's menus, tasks and batch wizards (Messages.properties beside this class).
 */
public final class Messages
{
    /**
     * Each field is public, static and non-final, so it can be assigned once the class exists.
     * Nothing in this class assigns one except through the load call in the static block, so a
     * field that load leaves unset stays null.
     */
    public static String openSpectrumOpenActionName$;
    public static String openSpectrumOpenActionHotKey$;
    public static String saveCNXFileSaveActionName$;
    public static String saveCNXFileSaveActionHotKey$;
    public static String saveCNXFileSaveAsActionName$;
    public static String closeSpectrumActionName$;
    public static String closeSpectrumActionHotKey$;
    public static String importMetaProfileActionName$;
    public static String importProfileActionName$;
    public static String exportProfiledPackActionName$;
    public static String exportCompoundTableActionName$;
    public static String sendToProcessorActionName$;
    public static String sendToProcessorActionHotKey$;
    public static String exitProfilerActionName$;
    public static String selectAllActionName$;
    public static String selectAllActionHotKey$;
    public static String toggleEnforceXformWindowsActionName$;
    public static String toggleEnforceXformWindowsActionHotKey$;
    public static String rememberSelectionActionName$;
    public static String restoreSelectionActionName$;
    public static String restoreSelectionActionHotkey$;
    public static String toggleClusterNavigatorActionName$;
    public static String snapOnSumLine$;
    public static String snapOnSubtractionLine$;
    public static String clearTransforms$;
    public static String clearConcentrations$;
    public static String autofitMenuName$;
    public static String autofitLegacyHotKey$;
    public static String adjustStarsAddStarActionName$;
    public static String adjustPinsAddPinActionName$;
    public static String adjustColorsAssignActionName$;
    public static String chooseColorActionName$;
    public static String adjustConcScaleActionName$;
    public static String clearFitClearSelectedActionName$;
    public static String adjustColorsClearActionName$;
    public static String adjustPinsUnpinActionName$;
    public static String adjustStarsUnstarActionName$;
    public static String resetCompoundActionName$;
    public static String resetCompoundActionHotkey$;
    public static String spectralBinningActionName$;
    public static String filterCompoundActionName$;
    public static String proposepH$;
    public static String fitConcentrationsMenuName$;
    public static String autofitSelectedHotKey$;
    public static String fitConcentrationsNoGUIMenuName$;
    public static String autofitQuickSelectedHotKey$;
    public static String exportDataActionName$;
    public static String exportDMActionName$;
    public static String batchAutoFitActionName$;
    public static String batchLegacyAutoFitActionName$;
    public static String batchEditActionName$;
    public static String batchImportProfileActionName$;
    public static String batchLinearFitActionName$;
    public static String batchSnapCompoundActionName$;
    public static String regenerateSumLineActionName$;
    public static String adjustConcMaximumActionName$;
    public static String calculateMatchFactors$;
    public static String calculateConcConfInterval$;
    public static String undoLinearFitCommandName$;
    public static String redoLinearFitCommandName$;
    /**
     * Names ending in Msg, Txt, Summary or Warning are message bodies, not action names. Some may
     * carry placeholders for printf.
     */
    public static String autofitDelayDialogText$;
    /**
     * The texts from here to the end belong to the batch wizards, grouped by the page number in
     * their names.
     */
    public static String batchEditWizardTitle$;
    public static String batchAutoFitWizardTitle$;
    public static String batchEditWiz1SourceChooserTitleText$;
    public static String batchEditWiz3chooseProfiledCNXMsg$;
    public static String batchEditWiz1SomeCNXChosenMsg$;
    public static String batchEditWiz2ReadingProfiledDelayMsg$;
    public static String batchEditWiz1ScanningDelayMsg$;
    public static String batchEditWiz2aSummary$;
    public static String batchEditWiz2aClearAllChoice$;
    public static String batchEditWiz2aClearOnlyChoice$;
    public static String batchEditWiz2aClearFitCheckbox$;
    public static String batchEditWiz2aClearStarsCheckbox$;
    public static String batchEditWiz2aClearPinsCheckbox$;
    public static String batchEditWiz2aClearColorsCheckbox$;
    public static String batchEditWiz2aNoClearOpsMsg$;
    public static String batchEditWiz5Summary$;
    public static String batchEditWiz5ActionDescTxt$;
    public static String batchEditWiz5FitDescTxt$;
    public static String batchEditWiz5FitDescTxt2$;
    public static String batchEditWiz5FitDescTxt3$;
    public static String batchEditClobberFitsDescTxt$;
    public static String batchEditWiz5StarDescTxt$;
    public static String batchEditWiz5PinDescTxt$;
    public static String batchEditWiz5ColorDescTxt$;
    public static String batchEditWiz5ScaleDescTxt$;
    public static String batchEditWiz5AllTxt$;
    public static String batchEditFitWarning1$;
    public static String batchEditFitWarning2$;
    public static String batchEditBackupWarning$;
    public static String batchSnapWiz5FitDescTxt$;
    public static String batchSnapWiz5FitDescTxt2$;
    public static String batchSnapFitWarning1$;
    public static String batchSnapFitWarning2$;
    public static String batchEditWiz5ProfileDesc$;
    public static String batchImportProfileWarn1$;
    public static String batchImportProfileWarn2$;
    public static String batchEditWiz5ClearFitsTxt$;
    public static String batchEditWiz5ClearStarsTxt$;
    public static String batchEditWiz5ClearPinsTxt$;
    public static String batchEditWiz5ClearColorsTxt$;
    public static String batchEditWiz5ClearAndTxt$;
    public static String batchEditWiz5ClearDescTxt$;
    public static String batchEditWiz5FilesDescTxt$;
    public static String batchEditWiz5FinishDescTxt$;

    /**
     * Runs once, on the first use of any member, before any field can be read.
     */
    static
    {
        MessageBundle.load(Messages.class);
    }

    /**
     * Instances are never made; every member is static.
     */
    private Messages()
    {
    }

    /**
     * Formats through MessageBundle.printf, so callers pass one of the fields above as the format
     * and the values for its placeholders as args.
     */
    public static String printf(String format, Object... args)
    {
        return MessageBundle.printf(format, args);
    }

    /**
     * Passes the message to MessageBundle.singular and returns its result.
     */
    public static String singular(String message)
    {
        return MessageBundle.singular(message);
    }

    /**
     * Passes the message to MessageBundle.plural and returns its result.
     */
    public static String plural(String message)
    {
        return MessageBundle.plural(message);
    }

    /**
     * Passes the message and the flag to MessageBundle.pluralize, so a caller can pass a count
     * test such as n != 1 instead of choosing between singular and plural itself.
     */
    public static String pluralize(String message, boolean plural)
    {
        return MessageBundle.pluralize(message, plural);
    }
}
