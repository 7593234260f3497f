/*
 * Exposes the fitting option labels as public static strings. The static block hands this class to
 * MessageBundle.load when the class is first initialized.
 */
package bratenia.ccma.core;

import bratenia.utils.text.MessageBundle;

/**
 * Labels of the fitting options (Labels.properties beside this class).
 */
public final class Labels
{
    public static String unconstrainedLabel$;
    public static String useLabel$;
    public static String excludedRegionsLabel$;
    public static String binSizeLabel$;
    public static String overfittingPenaltyLabel$;
    public static String concOptionsLabel$;
    public static String potConcLineLabel$;
    public static String resolutionToolTip$;
    public static String penaltyTooltipLabel$;

    static
    {
        MessageBundle.load(Labels.class);
    }

    private Labels()
    {
    }
}
