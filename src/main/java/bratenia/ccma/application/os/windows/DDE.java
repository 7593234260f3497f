package bratenia.ccma.application.os.windows;

import bratenia.utils.jna.win.WinNative;
import bratenia.utils.threads.NamedThread;
import bratenia.utils.threads.Threads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Static bridge from native DDE messages to registered listeners. It cannot be instantiated.
 */
public class DDE
{
	private static final Set<CommandListener> listeners = Sets.newHashSet();
	private static volatile boolean suspended = false;
	private static int suspensions = 0;
	
	private DDE()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * While the flag is set, incoming commands are dropped, not queued.
	 */
	public static void execute(String commandLine)
	{
		Preconditions.checkNotNull(commandLine);
		
		if (!suspended) {		
			for (CommandListener listener : listeners) {
				listener.execute(commandLine);
			}
		}
	}
	
	/**
	 * When suspending, DDE commands are not forwarded to the listeners for two seconds.
	 */
	public static synchronized void setSuspended(boolean suspend)
	{
		// The flag is raised before pending messages are pumped, so those messages are discarded.
		// Forwarding resumes about two seconds after the last suspension.
		if (suspend) {
			suspended = true;
			final int suspension = ++suspensions;
			WinNative.processDdeMessages();

			new NamedThread("DDE-Activator") {
				@Override
				public void run()
				{
					// Wait, then resume forwarding
					Threads.sleep(2000);
					synchronized (DDE.class) {
						if (suspension == suspensions) {
							suspended = false;
						}
					}
				}
			}.start();
		}
		else {
			WinNative.processDdeMessages();
		}
	}

	/**
	 * Perform native cleanup.
	 */	
	public static void releaseNative()
	{
		WinNative.releaseDde();
	}

	public interface CommandListener
	{
		void execute(final String commandLine);
	}
	
	/**
	 * Null is ignored. Because listeners are kept in a set, adding the same listener twice
	 * registers it once.
	 */
	public static void addListener(final CommandListener listener)
	{
		if (listener != null) {
			listeners.add(listener);
		}
	}
}
