package bratenia.ccma.application;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Where the program keeps its files. The user profile directory is the system property
 * {@code profiler.userdir} when set, else {@code .profiler} in the user's home.
 */
public final class AppPaths
{
    public static final String USER_DIR_PROPERTY = "profiler.userdir";

    private AppPaths()
    {
    }

    public static Path getUserProfileDir()
    {
        String dir = System.getProperty(USER_DIR_PROPERTY);
        return dir != null ? Paths.get(dir) : Paths.get(System.getProperty("user.home"), ".profiler");
    }
}
