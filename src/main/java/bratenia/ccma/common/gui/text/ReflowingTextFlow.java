package bratenia.ccma.common.gui.text;

import bratenia.ccma.core.ui.layout.UiScale;

import javafx.scene.text.TextFlow;

/**
 * A text flow that prefers a readable width, so that a long text wraps into lines instead of
 * asking for one wide line.
 */
public class ReflowingTextFlow extends TextFlow
{
    private static final double WIDTH = 40;

    @Override
    protected double computePrefWidth(double height)
    {
        // Caps the preferred width at 40 scaled units; a text narrower than that keeps its own
        // width.
        return Math.min(super.computePrefWidth(height), UiScale.scale(WIDTH));
    }
}
