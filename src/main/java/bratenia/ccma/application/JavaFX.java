package bratenia.ccma.application;

/**
 * Facts about the JavaFX runtime in use.
 */
public final class JavaFX
{
    private JavaFX()
    {
    }

    /** The JavaFX version and runtime build, as the toolkit reports them once loaded. */
    public static String getVersionInfo()
    {
        // Until the toolkit sets these properties, "not loaded" and "unknown" appear.
        return System.getProperty("javafx.version", "not loaded") + " (runtime " + System.getProperty("javafx.runtime.version", "unknown") + ")";
    }
}
