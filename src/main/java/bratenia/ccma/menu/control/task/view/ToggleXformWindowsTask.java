/*
 * Command that inverts the session's transform-window flag, which AutofitJob reads to decide
 * whether each cluster stays within its window; the setter fires a VIEW change.
 */
package bratenia.ccma.menu.control.task.view;

import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;

/**
 * Switches whether cluster shifts are kept within their transform windows.
 */
public class ToggleXformWindowsTask extends Command
{
    private final SessionState state;

    public ToggleXformWindowsTask(SessionState state)
    {
        super(true, false);
        this.state = state;
    }

    @Override
    public void run()
    {
        super.run();
        state.setXformWindowsEnforced(!state.isXformWindowsEnforced());
    }
}
