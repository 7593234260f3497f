/*
 * Holds the package's message strings as public static, non-final fields that are not assigned in
 * the code here. The static initializer passes the class to MessageBundle.load the first time the
 * class is initialised, so reading any field or calling printf runs that load first. printf passes
 * its format and arguments on to MessageBundle.printf.
 */
package bratenia.ccma.application;

import bratenia.utils.text.MessageBundle;

/**
 * The application package's messages (Messages.properties beside this class).
 */
public final class Messages
{
    public static String buildSalesEmail$;
    public static String buildSupportEmail$;
    public static String buildWebsiteUrl$;
    public static String buildSupportPhone$;
    public static String buildCompanyName$;
    public static String buildProductName$;
    public static String buildMarketingName$;
    public static String buildFullDescription$;
    public static String buildUnknownBuildDate$;
    public static String buildUnknownBuildTime$;
    public static String buildBuildDateFormatString$;
    public static String buildBuildTimeFormatString$;
    public static String graphicsCrashDialogMessageText$;
    public static String graphicsCrashDialogTitleText$;
    public static String graphicsCrashDialogOkButtonText$;
    public static String graphicsCrashDialogCancelButtonText$;

    static
    {
        MessageBundle.load(Messages.class);
    }

    private Messages()
    {
    }

    public static String printf(String format, Object... args)
    {
        return MessageBundle.printf(format, args);
    }
}
