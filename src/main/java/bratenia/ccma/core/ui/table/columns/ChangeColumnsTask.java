/*
 * Shows a modal dialog with one check box per table column, ticked when that column is shown now.
 * On OK the ticked columns are shown; otherwise the command is marked cancelled.
 */
package bratenia.ccma.core.ui.table.columns;

import bratenia.ccma.core.ui.dialogs.modal.ModalDialog;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.table.CompoundTable;
import bratenia.utils.commands.Command;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Lets the user choose which of the compound table's columns are shown.
 */
public class ChangeColumnsTask extends Command
{
    private final ProjectContext context;
    private final CompoundTable table;

    public ChangeColumnsTask(ProjectContext context, CompoundTable table)
    {
        super(false, false);
        this.context = context;
        this.table = table;
    }

    @Override
    public void run()
    {
        super.run();
        List<CheckBox> boxes = new ArrayList<>();
        ModalDialog dialog = new ModalDialog(context.getOwnerWindow(), "Table Columns", null, false, true)
        {
            @Override
            protected Region createContent()
            {
                // Box i stands for column i of getAllColumns, and onButtonPressed relies on that
                // order, so the column list must not change while the dialog is open.
                for (TableColumn<?, ?> column : table.getAllColumns())
                {
                    CheckBox box = new CheckBox(column.getText());
                    box.setSelected(table.getColumns().contains(column));
                    boxes.add(box);
                }
                return new VBox(6, boxes.toArray(new CheckBox[0]));
            }

            @Override
            protected void onButtonPressed(ButtonBase button)
            {
                List<TableColumn<?, ?>> chosen = new ArrayList<>();
                for (int i = 0; i < boxes.size(); i++)
                    if (boxes.get(i).isSelected())
                        chosen.add(table.getAllColumns().get(i));
                // Any button other than OK leaves a null result, which run treats as cancelling.
                setResult(button == getOkButton() ? chosen : null);
            }
        }.showDialog();
        @SuppressWarnings({ "unchecked", "rawtypes" })
        List chosen = (List) dialog.getResult();
        // An aborted dialog counts as cancelled even when a result was set.
        if (dialog.isAborted() || chosen == null)
            setCancelled(true);
        else
            bratenia.utils.threads.BackgroundRunner.runAndWait(() -> table.showColumns(chosen));
    }
}
