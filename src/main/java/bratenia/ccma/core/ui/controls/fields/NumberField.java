package bratenia.ccma.core.ui.controls.fields;

import bratenia.ccma.core.numbers.NumberRange;

import javafx.scene.control.TextField;

/**
 * A text field for a number within a range; its value is an Integer or a Double, as the range says.
 */
public class NumberField extends TextField
{
    private final NumberRange range;

    public NumberField(NumberRange range)
    {
        this.range = range;
    }

    public void setValue(Number value)
    {
        // Null shows an empty field, and the field is then invalid because "" does not parse.
        setText(value == null ? "" : range.format(value));
    }

    /** The number entered, or null when the text is not a number in range. */
    public Object getValue()
    {
        // The text is parsed again on every call. The result is an Integer or a Double, as the
        // range says.
        return range.parse(getText());
    }

    public boolean isValid()
    {
        return getValue() != null;
    }

    /** Why the text is refused, or null when it is valid; long names the text. */
    public String getErrorMessage(boolean longForm)
    {
        if (isValid())
            return null;
        String message = "Enter " + range.describe();
        // longForm quotes the refused text.
        return longForm ? message + " instead of \"" + getText() + "\"" : message;
    }
}
