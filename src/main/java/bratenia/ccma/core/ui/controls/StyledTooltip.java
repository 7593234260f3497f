package bratenia.ccma.core.ui.controls;

import javafx.scene.control.Tooltip;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

/**
 * A tooltip styled for help texts: wraps long lines and shows at once.
 */
public class StyledTooltip extends Tooltip
{
    public StyledTooltip()
    {
        setWrapText(true);
        // A maximum width is what makes wrapping take effect: wrapped lines break at 480 pixels.
        setMaxWidth(480);
        setTextAlignment(TextAlignment.LEFT);
        setShowDelay(Duration.millis(200));
        // The tooltip stays until the pointer leaves the control.
        setShowDuration(Duration.INDEFINITE);
    }

    public StyledTooltip(String text)
    {
        this();
        setText(text);
    }
}
