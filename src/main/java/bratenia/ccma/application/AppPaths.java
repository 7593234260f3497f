package bratenia.ccma.application;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Where the program keeps its files. The user profile directory is the system property
 * {@code profiler.userdir} when set, else {@code .profiler} in the user's home. The app
 * directory is the folder holding the program's jar (or its class folder when run from classes).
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
        // A relative property value resolves against the working directory.
        return dir != null ? Paths.get(dir) : Paths.get(System.getProperty("user.home"), ".profiler");
    }

    /** Whether the user profile directory is the default one (not set by the system property). */
    public static boolean isDefaultUserProfileDir()
    {
        return System.getProperty(USER_DIR_PROPERTY) == null;
    }

    public static Path getAppDir()
    {
        try
        {
            Path code = Paths.get(AppPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath();
            // A jar's location is a file, so its folder is taken; a class folder is used as it is.
            return Files.isDirectory(code) ? code : code.getParent();
        }
        catch (URISyntaxException e)
        {
            // A malformed code source URI surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
