/*
 * Brings the Profiler's main window forward: when the Profiler is registered as running, a task is
 * submitted through ProjectRegistry, which hands it to the Profiler's own executor.
 */
package bratenia.ccma.application.commands.basic;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.registry.ProjectRegistry;
import bratenia.utils.logging.Logger;

import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Activation: brings the running Profiler's main window (its first showing window without an
 * owner) to the front.
 */
public class DefaultCommand implements Command
{
    @Override
    public void execute()
    {
        // Without a registered Profiler, submit would fall back to a background thread with no
        // window to raise, so the command only logs and stops.
        if (!ProjectRegistry.getInstance().isAvailable(AppType.PROFILER))
        {
            Logger.log("activation: the Profiler is not running");
            return;
        }
        ProjectRegistry.submit(new bratenia.utils.commands.Command(true, false)
        {
            @Override
            public void run()
            {
                super.run();
                // The main window is taken to be the first showing Stage with no owner, which
                // passes over the dialogs owned by it.
                Window.getWindows().stream()
                        .filter(w -> w instanceof Stage && w.isShowing() && ((Stage) w).getOwner() == null)
                        .findFirst()
                        .ifPresent(w -> {
                            ((Stage) w).setIconified(false);
                            // The window is de-iconified before focus and front are requested, so
                            // a minimized window is raised as well.
                            w.requestFocus();
                            ((Stage) w).toFront();
                        });
            }
        }, true);
    }
}
