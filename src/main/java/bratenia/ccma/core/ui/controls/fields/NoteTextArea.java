package bratenia.ccma.core.ui.controls.fields;

import javafx.scene.control.TextArea;

/**
 * A text area for a note: its lines wrap at its width.
 */
public class NoteTextArea extends TextArea
{
    public NoteTextArea()
    {
        // Wrapped lines need no horizontal scrolling.
        setWrapText(true);
    }
}
