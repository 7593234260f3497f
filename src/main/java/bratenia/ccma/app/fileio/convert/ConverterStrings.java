/*
 * Holds the texts of the vendor file readers and the converter dialog as public static String
 * fields and routes message formatting through MessageBundle. The static block hands the class to
 * MessageBundle.load during class initialization, which Java runs on the first read of any of
 * these fields or the first call to printf, so load always runs before a caller sees them.
 */
package bratenia.ccma.app.fileio.convert;

import bratenia.utils.text.MessageBundle;

/**
 * Messages of the vendor file readers and the converter dialog.
 */
public final class ConverterStrings
{
    /**
     * None of these fields has an initializer and none is final, so any field that load does not
     * assign stays null.
     */
    public static String convViewResetButtonText$;
    public static String convViewResetButtonTooltip$;
    public static String convViewCalibrationTitle$;
    public static String convViewProcessingTitle$;
    public static String convReferencePpm$;
    public static String convReferenceAmount$;
    public static String convZeroFill$;
    public static String convLineBroadening$;
    public static String convPhase0$;
    public static String convPhase1$;
    public static String convProcessedNote$;
    public static String agilentFIDConverterDialogTitle$;
    public static String agilentPDConverterDialogTitle$;
    public static String bruker1rdConverterDialogTitle$;
    public static String brukerFIDConverterDialogTitle$;
    public static String jcampConverterDialogTitle$;
    public static String jcampFIDConverterDialogTitle$;
    public static String jeolFIDConverterDialogTitle$;
    public static String jeolProcConverterDialogTitle$;
    public static String nmrPipeFIDConverterDialogTitle$;
    public static String nmrPipeFTConverterDialogTitle$;
    public static String mnovaConverterDialogTitle$;
    public static String fileTypeAgilentFID$;
    public static String fileTypeAgilentPhaseFile$;
    public static String fileTypeBrukerFID$;
    public static String fileTypeBruker1r$;
    public static String fileTypeJCAMP$;
    public static String fileTypeJCAMPFID$;
    public static String fileTypeJEOLFID$;
    public static String fileTypeJEOLProc$;
    public static String fileTypeNMRPipeFID$;
    public static String fileTypeNMRPipeFT2$;
    public static String fileTypeMnova$;
    public static String fileTypeUnrecognized$;
    public static String vendorFilesFilter$;
    public static String fileUnrecognizedMessage$;
    public static String fileUnreadableMessage$;
    public static String mnovaUnreadableMessage$;

    static
    {
        MessageBundle.load(ConverterStrings.class);
    }

    /**
     * The constructor is private and empty, so no other class can create an instance; the class is
     * used only through its statics.
     */
    private ConverterStrings()
    {
    }

    /**
     * Passes the format and arguments to MessageBundle.printf unchanged, and the call itself first
     * triggers class initialization.
     */
    public static String printf(String format, Object... args)
    {
        return MessageBundle.printf(format, args);
    }
}
