package bratenia.ccma.core;

import bratenia.utils.text.MessageBundle;

/**
 * Texts of the shared core views (CoreMessages.properties beside this class).
 */
public final class CoreMessages
{
    /**
     * Filled by the load in the static block when the class is first used.
     */
    public static String changeCompoundTableColumnsActionName$;

    static
    {
        MessageBundle.load(CoreMessages.class);
    }

    /**
     * Holds only static texts; no instances.
     */
    private CoreMessages()
    {
    }
}
