// STAND-IN: the Windows native API (app user model ids, DDE) cannot be had here. This plain
// stand-in logs the calls it cannot make and has no DDE channel.
package bratenia.utils.jna.win;

import bratenia.utils.OsUtils;
import bratenia.utils.logging.Logger;

import javafx.stage.Window;

/**
 * Stand-in for the Windows native calls: ids are logged, not set; without a DDE channel there
 * is never a DDE message to process.
 */
public final class WinNative
{
    private WinNative()
    {
    }

    public static void setAppUserModelId(String id)
    {
        Logger.log("[stand-in] app user model id: " + id);
    }

    /** Windows 7 is version 6.1. */
    public static boolean isWindows7OrLater()
    {
        String[] version = System.getProperty("os.version", "0").split("\\.");
        int major = Integer.parseInt(version[0].replaceAll("\\D", "0"));
        int minor = version.length > 1 ? Integer.parseInt(version[1].replaceAll("\\D", "0")) : 0;
        return OsUtils.isWindows() && (major > 6 || major == 6 && minor >= 1);
    }

    /** Null clears the window's id. */
    public static void setWindowAppUserModelId(Window window, String id)
    {
        Logger.log("[stand-in] window app user model id: " + id);
    }

    public static void processDdeMessages()
    {
    }

    public static void releaseDde()
    {
        Logger.log("[stand-in] DDE released");
    }
}
