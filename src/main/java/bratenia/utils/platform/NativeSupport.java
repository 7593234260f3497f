package bratenia.utils.platform;

import bratenia.utils.logging.Logger;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Whether the native fast-math library is loaded. The build compiles it (src/main/c) into
 * {@code /native/} on the class path; it is copied to a temporary file and loaded from there
 * once. Where it was not built or does not load, the fit takes the ojAlgo path.
 */
public final class NativeSupport
{
    public static final String LIBRARY = "fastmath";

    /**
     * Computed once, when the class is first used; later calls never retry the load.
     */
    private static final boolean AVAILABLE = load();

    private NativeSupport()
    {
    }

    public static boolean isAvailable()
    {
        return AVAILABLE;
    }

    private static boolean load()
    {
        String name = System.mapLibraryName(LIBRARY);
        try (InputStream in = NativeSupport.class.getResourceAsStream("/native/" + name))
        {
            if (in == null)
            {
                Logger.log("native library " + name + " was not built; using the Java path");
                return false;
            }
            // The library's file name is the suffix, so the platform's extension survives on the
            // temporary file.
            Path file = Files.createTempFile(LIBRARY, name);
            file.toFile().deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already made the empty file.
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            System.load(file.toString());
            return true;
        }
        catch (Exception | UnsatisfiedLinkError e)
        {
            // UnsatisfiedLinkError is an Error, not an Exception, which is why the catch names
            // both.
            Logger.log("native library " + name + " did not load; using the Java path", e);
            return false;
        }
    }
}
