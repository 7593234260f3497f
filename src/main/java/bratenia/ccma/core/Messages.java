/*
 * Exposes the overlay command texts as public static strings loaded through MessageBundle when the
 * class initializes. It passes singular and plural lookups straight on to MessageBundle.
 */
package bratenia.ccma.core;

import bratenia.utils.text.MessageBundle;

/**
 * Texts of the shared overlay commands (Messages.properties beside this class).
 */
public final class Messages
{
    public static String addOverlayDelayDialogOverlayingText$;
    public static String outOfMemoryDialogText$;
    public static String outOfMemoryDialogTitleText$;
    public static String addOverlayProblemDialogText$;
    public static String addOverlayProblemDialogTitleText$;
    public static String addOverlayFileChooserTitleText$;

    static
    {
        MessageBundle.load(Messages.class);
    }

    private Messages()
    {
    }

    /**
     * Returns whatever MessageBundle.singular gives for the message; plural below does the same
     * with MessageBundle.plural.
     */
    public static String singular(String message)
    {
        return MessageBundle.singular(message);
    }

    public static String plural(String message)
    {
        return MessageBundle.plural(message);
    }
}
