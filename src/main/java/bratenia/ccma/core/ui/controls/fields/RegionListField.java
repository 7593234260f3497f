package bratenia.ccma.core.ui.controls.fields;

import bratenia.ccma.core.regions.RegionUtils;
import bratenia.utils.ranges.Region2;

import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A text field holding a comma-separated list of ppm regions, e.g. "0.5-4.3, 6.5-11.0". Its value
 * is the last list that parsed; text that does not parse leaves the value and makes the field
 * invalid.
 */
public class RegionListField extends TextField
{
    private final Region2 format;
    private Region2[] value;
    private boolean valid = true;

    public RegionListField(Region2[] initial, Region2 format)
    {
        this.format = format;
        this.value = initial;
        // The listener is added before setText so that the initial text goes through parseText.
        // Empty initial text fires no change, and the value stays initial. initial must not be
        // null.
        textProperty().addListener((o, before, text) -> parseText(text));
        setText(RegionUtils.format(initial));
    }

    private void parseText(String text)
    {
        Region2[] parsed = RegionUtils.parse(text, format);
        valid = parsed != null;
        // Invalid text keeps the last value that parsed.
        if (valid)
            value = parsed;
    }

    /** The help shown over the field: the tooltip, with the icon. */
    public void setHelp(Image icon, Tooltip help)
    {
        // Replaces any graphic the tooltip already had.
        help.setGraphic(new ImageView(icon));
        setTooltip(help);
    }

    /** The regions, a Region2[]. */
    public Object getValue()
    {
        return value;
    }

    public boolean isValid()
    {
        return valid;
    }

    /** Why the text is refused, or null when it is valid; long adds an example. */
    public String getErrorMessage(boolean longForm)
    {
        if (valid)
            return null;
        String message = "Regions must be from-to ranges between " + format.toRangeString() + ", separated by commas";
        return longForm ? message + ", e.g. 0.5-4.3, 6.5-11.0" : message;
    }
}
