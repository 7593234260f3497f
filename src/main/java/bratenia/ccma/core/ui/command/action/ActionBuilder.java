/*
 * Collects an Action's parts through chained setters that each return the builder, then hands them
 * to Action's package-private constructor in build.
 */
package bratenia.ccma.core.ui.command.action;

import bratenia.ccma.core.resources.Images;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;

/**
 * Builds an Action step by step.
 */
public final class ActionBuilder
{
    /**
     * Every part starts null, and any part never set stays null in the built Action.
     */
    private String text;
    private Node graphic;
    private KeyCombination accelerator;
    private EventHandler<ActionEvent> handler;

    private ActionBuilder()
    {
    }

    public static ActionBuilder create()
    {
        return new ActionBuilder();
    }

    public ActionBuilder text(String value)
    {
        text = value;
        return this;
    }

    /** The icon, a class-path image such as "/graphics/icons/common/24x24/open.png". */
    public ActionBuilder iconPath(String path)
    {
        // Loads the image at once; iconPath and graphic write the same field, so the later call
        // wins.
        graphic = new ImageView(Images.load(path));
        return this;
    }

    /** The accelerator as text, e.g. "shortcut+P" or ";". */
    public ActionBuilder hotKey(String keys)
    {
        // Parses the text here, so text it cannot parse fails in this call, not in build; hotKey
        // and accelerator share one field.
        accelerator = KeyCombination.valueOf(keys);
        return this;
    }

    public ActionBuilder graphic(Node value)
    {
        graphic = value;
        return this;
    }

    public ActionBuilder accelerator(KeyCombination value)
    {
        accelerator = value;
        return this;
    }

    public ActionBuilder onAction(EventHandler<ActionEvent> value)
    {
        handler = value;
        return this;
    }

    public Action build()
    {
        // Each call makes a new Action, and all of them share the same graphic node and handler.
        return new Action(text, graphic, accelerator, handler);
    }
}
