package bratenia.ccma.application.prefs;

import bratenia.ccma.application.AppPaths;
import bratenia.utils.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javafx.scene.paint.Color;

/**
 * The program's preferences: the shipped defaults (defaults.properties beside this class), with
 * the user's own values from preferences.properties in the user profile directory on top.
 */
public final class Preferences
{
    public static final String USER_FILE = "preferences.properties";

    /**
     * Loaded when the class initialises, so an unreadable defaults file makes class initialisation
     * fail.
     */
    private static Properties values = load();

    private Preferences()
    {
    }

    private static Properties load()
    {
        Properties defaults = new Properties();
        try (InputStream in = Preferences.class.getResourceAsStream("defaults.properties"))
        {
            defaults.load(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("the default preferences cannot be read", e);
        }
        // The user's values sit over the defaults: getProperty falls back to a default only for
        // keys the user file lacks.
        Properties user = new Properties(defaults);
        Path file = AppPaths.getUserProfileDir().resolve(USER_FILE);
        // Without a user file the shipped defaults alone apply.
        if (Files.isRegularFile(file))
        {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8))
            {
                user.load(in);
            }
            catch (IOException e)
            {
                // An unreadable user file is only logged, so the program still starts on the
                // defaults.
                Logger.log("cannot read " + file, e);
            }
        }
        return user;
    }

    /** Reads the preferences again, so changes to the user's file take effect. */
    public static synchronized void reload()
    {
        values = load();
    }

    public static synchronized String getString(String key)
    {
        String value = values.getProperty(key);
        if (value == null)
            throw new IllegalArgumentException("unknown preference " + key);
        // Surrounding whitespace is dropped, so " 3 " reads as 3 in getInt.
        return value.trim();
    }

    /**
     * The colour of the overlays of the view with this title (key platform.graphs.overlaycolor.
     * and the title), or null when none is set or it is "auto": each overlay gets its own.
     */
    public static synchronized Color getOverlayColor(String viewTitle)
    {
        // A missing key counts as "auto"; Color.web throws IllegalArgumentException on a value it
        // cannot parse.
        String value = values.getProperty("platform.graphs.overlaycolor." + viewTitle, "auto").trim();
        return value.equals("auto") ? null : Color.web(value);
    }

    public static double getDouble(String key)
    {
        // NumberFormatException when the value is not a number; an unknown key fails in getString
        // first.
        return Double.parseDouble(getString(key));
    }

    public static int getInt(String key)
    {
        return Integer.parseInt(getString(key));
    }

    public static boolean getBoolean(String key)
    {
        // Any value other than "true", in any case, reads as false.
        return Boolean.parseBoolean(getString(key));
    }
}
