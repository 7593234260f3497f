/*
 * Passes the format and arguments unchanged to MessageBundle.printf.
 */
package bratenia.ccma.core.text;

import bratenia.utils.text.MessageBundle;

public final class TextFormat
{
    private TextFormat()
    {
    }

    public static String printf(String format, Object... args)
    {
        return MessageBundle.printf(format, args);
    }
}
