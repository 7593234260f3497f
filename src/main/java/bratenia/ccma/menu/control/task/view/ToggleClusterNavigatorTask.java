/*
 * Command that inverts the session's cluster-navigator flag, so two runs restore the previous
 * state; the setter fires a VIEW change for the window.
 */
package bratenia.ccma.menu.control.task.view;

import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;

/**
 * Shows or hides the cluster navigator (the focused compound's clusters).
 */
public class ToggleClusterNavigatorTask extends Command
{
    private final SessionState state;

    public ToggleClusterNavigatorTask(SessionState state)
    {
        super(true, false);
        this.state = state;
    }

    @Override
    public void run()
    {
        super.run();
        state.setClusterNavigatorShown(!state.isClusterNavigatorShown());
    }
}
