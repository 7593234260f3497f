package bratenia.ccma.core.ui.support;

import bratenia.utils.threads.BackgroundRunner;

import javafx.scene.Cursor;
import javafx.scene.Node;

/**
 * Shows that a node is busy (a wait cursor) while work on it runs; callable from any thread.
 */
public final class BusyIndicator
{
    private BusyIndicator()
    {
    }

    public static void start(Node node)
    {
        // The change is posted through BackgroundRunner rather than made here, so any thread may
        // call this.
        BackgroundRunner.runLater(() -> node.setCursor(Cursor.WAIT));
    }

    public static void stop(Node node)
    {
        // A null cursor makes the node use its parent's cursor again.
        BackgroundRunner.runLater(() -> node.setCursor(null));
    }
}
