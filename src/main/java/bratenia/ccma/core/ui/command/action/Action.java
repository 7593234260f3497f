/*
 * Bundles a user command's label, icon, accelerator and handler with an observable enabled flag;
 * ActionBuilder makes it, and menu items made from it follow the flag through a binding.
 */
package bratenia.ccma.core.ui.command.action;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;

/**
 * A user action: its text, icon, accelerator, enabled state and handler; menus are made from it.
 */
public class Action
{
    private final String text;
    private final Node graphic;
    private final KeyCombination accelerator;
    private final EventHandler<ActionEvent> handler;
    /**
     * Starts enabled; the property names this action as its bean, under "enabled".
     */
    private final BooleanProperty enabled = new SimpleBooleanProperty(this, "enabled", true);

    /**
     * Package-private, so actions come from ActionBuilder; any argument may be null.
     */
    Action(String text, Node graphic, KeyCombination accelerator, EventHandler<ActionEvent> handler)
    {
        this.text = text;
        this.graphic = graphic;
        this.accelerator = accelerator;
        this.handler = handler;
    }

    public String getText()
    {
        return text;
    }

    public Node getGraphic()
    {
        return graphic;
    }

    public KeyCombination getAccelerator()
    {
        return accelerator;
    }

    public BooleanProperty enabledProperty()
    {
        return enabled;
    }

    public boolean isEnabled()
    {
        return enabled.get();
    }

    public void setEnabled(boolean value)
    {
        enabled.set(value);
    }

    /** Runs the action's handler. */
    public void fire()
    {
        // A null handler makes firing do nothing.
        if (handler != null)
            handler.handle(new ActionEvent());
    }

    /** A menu item for the action, enabled while the action is. */
    public MenuItem createMenuItem()
    {
        MenuItem item = new MenuItem(text);
        // A JavaFX node has only one parent, so the item gets its own ImageView on the same image;
        // any graphic other than an ImageView is left off the item.
        if (graphic instanceof ImageView)
            item.setGraphic(new ImageView(((ImageView) graphic).getImage()));
        item.setAccelerator(accelerator);
        // The binding keeps the item disabled exactly while the action is not enabled.
        item.disableProperty().bind(enabled.not());
        // A null handler leaves the item doing nothing when chosen.
        item.setOnAction(handler);
        return item;
    }
}
