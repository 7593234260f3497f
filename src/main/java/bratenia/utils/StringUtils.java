package bratenia.utils;

import java.util.Locale;

public final class StringUtils
{
    private StringUtils()
    {
    }

    public static boolean isEmpty(String text)
    {
        return text == null || text.isEmpty();
    }

    public static boolean isBlank(String text)
    {
        return text == null || text.isBlank();
    }

    /** Formats like String.format, independent of the default locale. */
    public static String format(String format, Object... args)
    {
        return String.format(Locale.ROOT, format, args);
    }

    /** A banner line for the log around a titled block; header(null) closes the block. */
    public static String header(String title)
    {
        String line = "=".repeat(20);
        // Twenty '=' on each side of the title; a null title gives 60 '=' to close the block.
        return title == null ? line + line + line : line + " " + title + " " + line;
    }

    /** File-name order: case-insensitive first, then exact. */
    public static int compare(String a, String b)
    {
        // Null throws. "a" sorts before "B", and "A" before "a", since uppercase codes are lower.
        int order = a.compareToIgnoreCase(b);
        return order != 0 ? order : a.compareTo(b);
    }
}
