/*
 * Detects the platform from the os.name system property, read anew on each call, and names it for
 * display.
 */
package bratenia.utils;

import java.util.Locale;

/**
 * The operating system the program runs on.
 */
public enum OsUtils
{
    WINDOWS("Windows"),
    MAC("Mac OS X"),
    LINUX("Linux"),
    OTHER("Other");

    private final String displayName;

    OsUtils(String displayName)
    {
        this.displayName = displayName;
    }

    public static OsUtils current()
    {
        // A missing property gives an empty name and so OTHER; the root locale keeps the
        // lowercasing independent of the default locale.
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows"))
            return WINDOWS;
        if (name.startsWith("mac"))
            return MAC;
        // Linux matches anywhere in the name, while Windows and Mac match only as prefixes.
        if (name.contains("linux"))
            return LINUX;
        return OTHER;
    }

    public static boolean isWindows()
    {
        return current() == WINDOWS;
    }

    public static boolean isMac()
    {
        return current() == MAC;
    }

    /** Whether the platform is one the program supports in full (Windows, Mac, Linux). */
    public static boolean isSupportedPlatform()
    {
        return current() != OTHER;
    }

    @Override
    public String toString()
    {
        return displayName;
    }
}
