/*
 * Lists the suite's programs, each with the name shown to users; getDisplayName returns the label
 * passed to the constructor, and the order of declaration fixes each constant's ordinal.
 */
package bratenia.ccma.application;

/**
 * The programs of the suite.
 */
public enum AppType
{
    PROFILER("Profiler"), CUSTOMIZER("Customizer"), SIMULATOR("Simulator"), LIBMAN("Library Manager"),
    REFEDITOR("Reference Editor"), PROCESSOR("Processor"), PREFMAN("Preferences Manager"),
    LICMAN("License Manager"), LAUNCHER("Launcher");

    private final String displayName;

    AppType(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
