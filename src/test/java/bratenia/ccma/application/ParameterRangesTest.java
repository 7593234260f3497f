/*
 * Checks the static values ParameterRanges takes from the preferences, and that a user preferences
 * file in the directory named by the user-dir property overrides one key while other keys keep
 * their defaults.
 */
package bratenia.ccma.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.application.prefs.Preferences;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParameterRangesTest
{
    @Test
    void staticsInitialiseFromThePreferences()
    {
        assertEquals(0.002, ParameterRanges.halfWindowMin);
        assertEquals(10.0, ParameterRanges.maxScaleTenth);
        assertEquals("12.50", ParameterRanges.boundedRange.getFormat().format(12.5));
    }

    @Test
    void userPreferencesOverrideTheDefaults(@TempDir Path dir) throws Exception
    {
        Files.writeString(dir.resolve(Preferences.USER_FILE), "profiler.conclinearfit.resolution=4\n");
        String before = System.setProperty(AppPaths.USER_DIR_PROPERTY, dir.toString());
        try
        {
            // reload follows the property change so the new file is read; the finally block
            // restores the property and reloads again, so later tests see the defaults.
            Preferences.reload();
            assertEquals(4, Preferences.getInt("profiler.conclinearfit.resolution"));
            assertEquals(10.0, Preferences.getDouble("profiler.conclinearfit.penalty"));
        }
        finally
        {
            System.setProperty(AppPaths.USER_DIR_PROPERTY, before);
            Preferences.reload();
        }
    }
}
