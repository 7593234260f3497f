/*
 * Writes one block of environment details to the Logger, framed by header lines: build identity
 * and dates, user, locale, encoding, JVM and architecture, heap size, library and meta compound
 * counts, and the user profile directory. The report reads only; each helper logs its own lines,
 * so the order of the calls in printReport sets the order of the lines. Several BuildInfo getters
 * load the build files on first use, so the first report may trigger that load.
 */
package bratenia.ccma.application;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.core.data.library.LibraryDatabase;
import bratenia.ccma.core.data.meta.MetaCompound;
import bratenia.ccma.core.data.meta.MetaCompoundRegistry;
import bratenia.utils.StringUtils;
import bratenia.utils.concurrent.SyncCall;
import bratenia.utils.logging.Logger;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * Generates a report with details of the current app environment.
 * This details can useful when investigating questions about the lab environment, etc.
 *
 */
final class EnvironmentReport
{

    private EnvironmentReport() { }

    /**
     * Prints out all environment-specific details to the Logger
     */
    static void printReport()
    {
        // Only becomes true when assertions are enabled
        boolean assertionsEnabled = false;
        // The assignment inside the assert runs only when assertions are enabled for this class,
        // so the flag tells whether they are on without ever throwing.
        assert assertionsEnabled = true;

        final Locale locale = Locale.getDefault();
        // A milestone build shows its marketing number here and any other build shows the codename
        // label with type letter and number, which is the reverse of getVersionLabel, so the
        // bracketed text gives the other form of the version next to the full description.
        final String oddjobDescription = BuildInfo.getBuildType() == BuildInfo.BuildType.MILESTONE ? "" + BuildInfo.getMarketingNumberText(false) : BuildInfo.getCodenameLabel(false);
        // The count is taken through SyncCall and waits for the result.
        final int compoundCount = SyncCall.callAndWait(() -> LibraryDatabase.getCompoundSets().count());

        Logger.log(StringUtils.header(" Environment Details "));
        Logger.log("Oddjob Build:              " + BuildInfo.getFullDescription() + " (" +  oddjobDescription + ")");
        Logger.log("Build Number:              " + BuildInfo.getBuildNumber() + " (" + BuildInfo.getBuildDate() + " " + BuildInfo.getBuildTime() + ")");
        Logger.log("Today's Date:              " + new Date());
        Logger.log("Current User:              " + System.getProperty("user.name"));
        Logger.log("Activation Key:            " + Activation.getInstance().getActivationKey().toString());
        Logger.log("Default Locale:            " + locale.getDisplayCountry() + " (" + locale.getDisplayLanguage() + ")");

        final String encoding = System.getProperty("file.encoding");
        // Charset.forName throws on a null or unsupported name, which would stop the rest of the
        // report.
        Logger.log("Character Encoding:        " + encoding + " (" + Charset.forName(encoding) + ")");

        Logger.log("Java Runtime:              " + System.getProperty("java.runtime.version") + " (needs: " + BuildInfo.requiredJavaVersion() + ")");
        Logger.log("JavaFX:                    " + JavaFX.getVersionInfo());

        printJavaHome();

        Logger.log("Runtime Vendor:            " + System.getProperty("java.vendor") + " (" + System.getProperty("java.vendor.url") + ")");
        Logger.log("Architecture Key:          " + BuildInfo.getArchitectureKey() + " (" + Runtime.getRuntime().availableProcessors() + " processors)");
        // Two integer divisions turn bytes into whole megabytes, rounding down: 4,294,967,296
        // bytes prints as 4096 MB.
        Logger.log("Maximum Heap Size:         " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " MB");
        Logger.log("Classfiles:                " + (BuildInfo.isObfuscated() ? "obfuscated" : "not obfuscated") + ", " + (assertionsEnabled ? "assertions enabled" : "assertions disabled"));
        // The compound count comes from the library itself, while the set count was taken earlier
        // through SyncCall.
        Logger.log("Library Database:          " + LibraryDatabase.getLibrary().getCompounds().length + " compounds, " + compoundCount + " compound sets (dbkey: " + BuildInfo.getDatabaseKey() + ")");

        printMetaCompounds();
        printUserProfile();

        Logger.log(StringUtils.header(null));
    }

    /**
     * Prints the environment details for java home.
     */
    private static void printJavaHome()
    {
        final String javaHome = System.getProperty("java.home");
        final Path javaPath = Paths.get(javaHome);

        final String javaPathDescription;
        if (BuildInfo.isBundledJvm())
        {
            // On macOS isBundledJvm compares against the parent of the app directory, so this
            // relative path can start with "..", for example an app directory /A/B and java.home
            // /A/jre give "APP_DIR/../jre".
            final String relativeJavaHome = AppPaths.getAppDir().relativize(javaPath).toString();
            javaPathDescription = "APP_DIR/" + relativeJavaHome + " (Bundled JVM)";
        }
        else
        {
            javaPathDescription = javaHome + " (System JVM)";
        }

        Logger.log("Java Home:                 " + javaPathDescription);
    }

    /**
     * Prints the user profile directory to the logger.
     */
    private static void printUserProfile()
    {
        // The suffix reports whether the directory exists on disk, whether it is the default or
        // user defined.
        String postfix = Files.exists(AppPaths.getUserProfileDir()) ? " (ok)" : " (not found)";
        Logger.log("User Profile Directory:    " + (AppPaths.isDefaultUserProfileDir() ? ("default" + postfix) : ("user defined" + postfix)));

        // The path itself is printed only for a user-defined directory.
        if (!AppPaths.isDefaultUserProfileDir())
        {
            printPath(AppPaths.getUserProfileDir());
        }
    }

    /**
     * Prints out the number of loaded meta compounds to the logger.
     */
    private static void printMetaCompounds()
    {
        String metaCompoundMessage;
        final Set<MetaCompound> metaCompounds = MetaCompoundRegistry.getAll();

        int systemCompoundCount = 0;
        for (final MetaCompound compound : metaCompounds)
        {
            systemCompoundCount += compound.isSystem() ? 1 : 0;
        }

        // The user count is the total minus the system count: 12 loaded with 5 system gives "12
        // loaded (5 system, 7 user)".
        metaCompoundMessage = metaCompounds.size() + " loaded (" + systemCompoundCount + " system, " + (metaCompounds.size() - systemCompoundCount) + " user)";
        Logger.log("MetaCompounds:             " + metaCompoundMessage);
    }

    /**
     * Prints the given path to the logger, as an absolute normalized path when it is a Path.
     */
    private static void printPath(Object path)
    {
        // Any other object is logged through its toString as it is.
        if (path instanceof Path)
        {
            Path p = (Path) path;
            path = p.toAbsolutePath().normalize();
        }

        Logger.log("      " + path);
    }

}
