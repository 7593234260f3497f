package bratenia.ccma.overlay;

import bratenia.ccma.overlay.AddOverlayCommand.OverlayPlan;
import bratenia.utils.logging.Logger;
import bratenia.utils.threads.BackgroundRunner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Plans the overlays of a stacked view. Given .cnx files, the plan adds them (automatic colours)
 * while the stack has room. Given none, the plan covers the stack as it stands (its files, colours
 * and scale) and the stack is emptied, so the files are read again in file-name order.
 * The result is null when there is nothing to add.
 */
public class StackPlanCommand extends OverlayCommand
{
    private final List<Path> paths = new ArrayList<>();
    private OverlayPlan result;

    /**
     * Each element is cast to Path, so any other element type throws ClassCastException. A null
     * list counts as empty and replans the current stack.
     */
    public StackPlanCommand(ViewContext context, List paths)
    {
        super(context);
        if (paths != null)
            for (Object path : paths)
                this.paths.add((Path) path);
    }

    @Override
    public void run()
    {
        super.run();
        // Cleared so a rerun with nothing to add returns no plan left from an earlier run.
        result = null;
        GraphState graphState = getContext().getGraphState();
        if (!paths.isEmpty() && !AddOverlayCommand.hasOverlayRoom(getContext()))
            Logger.log("-- The stack is full: no overlays added");
        else if (!paths.isEmpty())
        {
            try
            {
                result = new OverlayPlan(null, paths.toArray(new Path[0]));
            }
            catch (IllegalArgumentException e)
            {
                // Per this message, the plan rejects a list holding no .cnx file.
                Logger.log("-- No .cnx file among " + paths);
            }
        }
        else if (graphState.getOverlays().size() > 0)
        {
            // The plan is taken before the stack is emptied, since it records the stack's files,
            // colours and scale.
            result = new OverlayPlan(graphState);
            BackgroundRunner.runAndWait(() -> graphState.getOverlays().removeAll());
        }
        // Aborted whenever no plan was made: the stack is full, there is no .cnx file, or the
        // stack is empty.
        setAborted(result == null);
    }

    @Override
    public Object getResult()
    {
        return result;
    }
}
