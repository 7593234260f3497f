package bratenia.ccma.application.os;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.commands.basic.DefaultCommand;
import bratenia.ccma.application.commands.parsing.CommandParser;
import bratenia.ccma.application.os.windows.DDE;
import bratenia.utils.OsUtils;
import bratenia.utils.StringUtils;
import bratenia.utils.logging.Logger;
import bratenia.utils.jna.win.WinNative;

import java.util.List;

import javafx.event.EventHandler;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Windows-only helpers; every public entry point here depends on OsUtils.isWindows() being true.
 */
public class WindowsUtils
{
	private static boolean initialized = false;

	/**
	 * Must run once and only on Windows. A second call throws, and on another OS it throws before
	 * any listener is registered.
	 */
	public static void initialize()
	{
		if ( !OsUtils.isWindows() ) {
			throw new IllegalStateException();
		}
		
		if (initialized) {
			throw new IllegalStateException("WindowsUtis has already been initialized!");
		}
		
		// The process-wide app id is only assigned on Windows 7 or later.
		if (isNativeWindows()) {
			// Assign the proper AppUserModelId
			WinNative.setAppUserModelId("Bratenia.NMRSuite");
		}

		// Setup the DDE listener
		DDE.addListener((String commandLine) ->
		{
			Logger.log("[winDDE commandline: '" + commandLine + "']");			
			// A blank or whitespace-only command line is treated as a plain activation request
			// rather than parsed.
			if (StringUtils.isBlank(commandLine)) {
				// Activation command
				new DefaultCommand().execute();
			}
			else {
				List<Command> commands = CommandParser.parse(commandLine);
				// A null from the parser means the line could not be parsed, so no command from it
				// runs.
				if (commands == null) {
					Logger.log("WARNING: couldn't parse winDDE args: " + commandLine);
				}
				else {
					// Parsed commands run in order on whichever thread delivered the DDE message.
					for (Command command : commands) {
						command.execute();
					}
				}
			}
		});		
		// Set last, so a throw above leaves the class uninitialized.
		initialized = true;
	}

	public static void setDdeEnabled(boolean enabled)
	{
		DDE.setSuspended(!enabled);
	}
	
	public static void suspendDde()
	{
		DDE.releaseNative();
	}
	
	/**
	 * Maps an app type to "Bratenia.NMRSuite.<Name>", e.g. SIMULATOR gives
	 * "Bratenia.NMRSuite.Simulator". REFEDITOR shares the LIBMAN id, and null or the other types
	 * get the bare id.
	 */
	public static String getAppTitle(AppType appType)
	{
		String title = "Bratenia.NMRSuite";
		
		if (appType != null) {
			switch (appType) {
				case PROFILER: case CUSTOMIZER: case SIMULATOR: case LIBMAN:  case REFEDITOR: case PROCESSOR:
					if (appType == AppType.REFEDITOR) appType = AppType.LIBMAN;
					String qualifier = appType.name().toLowerCase();
					// Only the first letter is upper case, e.g. "LIBMAN" becomes ".Libman".
					qualifier = "." + qualifier.substring(0, 1).toUpperCase() + qualifier.substring(1, qualifier.length());
					title = "Bratenia.NMRSuite" + qualifier;
					break;
				case PREFMAN: case LICMAN:  case LAUNCHER:
					title = "Bratenia.NMRSuite";
					break;
			}
		}
		return title;
	}
	
	/**
	 * Throws off Windows, so callers must check the platform first.
	 */
	public static boolean isNativeWindows()
	{
		if ( !OsUtils.isWindows() ) {
			throw new IllegalStateException("should only be called on Windows!");
		}
		return WinNative.isWindows7OrLater();
	}
	
	/**
	 * The handlers last one show/hide cycle. Hiding removes both, so a window shown again needs
	 * another call.
	 */
	public static void linkWindowTitle(AppType appType, final Window window)
	{
		if (window == null) {
			throw new IllegalArgumentException();
		}
		
		if (!isNativeWindows()) {
			throw new IllegalStateException("should only be called on Win 7+!");
		}
		
		final String windowTitle = getAppTitle(appType);

		// Attach an event handler that sets the window's app id once the window is shown.
		final EventHandler<WindowEvent> showHandler = e -> WinNative.setWindowAppUserModelId(window, windowTitle);
		// Clear it again and detach both handlers when the window is hiding
		final EventHandler<WindowEvent> hideHandler = new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent e) {
				// Cleared on the event thread, where the id is set too, so the clear follows the set.
				WinNative.setWindowAppUserModelId(window, null);
				window.removeEventHandler(WindowEvent.WINDOW_SHOWN, showHandler);
				window.removeEventHandler(WindowEvent.WINDOW_HIDING, this);
			}
		};
		window.addEventHandler(WindowEvent.WINDOW_SHOWN, showHandler);
		window.addEventHandler(WindowEvent.WINDOW_HIDING, hideHandler);
	}
}
