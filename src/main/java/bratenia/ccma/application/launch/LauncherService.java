package bratenia.ccma.application.launch;

import bratenia.ccma.application.ProfilerApp;

import javafx.application.Application;

/**
 * The program's start: launches the JavaFX Profiler. Arguments name .cnx files to open.
 */
public final class LauncherService
{
    private LauncherService()
    {
    }

    public static void main(String[] args)
    {
        // Blocks until the JavaFX application exits; ProfilerApp gets the arguments through
        // getParameters.
        Application.launch(ProfilerApp.class, args);
    }
}
