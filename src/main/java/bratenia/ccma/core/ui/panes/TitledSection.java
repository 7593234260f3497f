/*
 * Stacks a label, made bold by inline style, above the given content node, with half a font height
 * between them.
 */
package bratenia.ccma.core.ui.panes;

import bratenia.ccma.core.ui.layout.UiScale;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A section with a bold title above its content.
 */
public class TitledSection extends VBox
{
    public TitledSection(String title, Node content)
    {
        super(UiScale.scale(0.5));
        Label label = new Label(title);
        label.setStyle("-fx-font-weight: bold");
        getChildren().addAll(label, content);
    }
}
