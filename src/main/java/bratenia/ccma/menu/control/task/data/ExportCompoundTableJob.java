/*
 * Exports the compound table as CSV. The user picks a file, the header and each visible row are
 * built on the FX thread from the table's columns, and the lines are then written as UTF-8 on the
 * calling thread. A cancelled chooser marks the command cancelled, and so does a failed write,
 * after an error alert. ExportDataTask also uses csv to quote compound names.
 */
package bratenia.ccma.menu.control.task.data;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.table.CompoundTable;
import bratenia.utils.commands.Command;
import bratenia.utils.threads.BackgroundRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableColumn;
import javafx.stage.FileChooser;

/**
 * Writes the visible rows and columns of the compound table to a CSV file the user chooses.
 */
public class ExportCompoundTableJob extends Command
{
    private final ProjectContext context;

    public ExportCompoundTableJob(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export Compound Table");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        Path path = context.choose(chooser, true);
        if (path == null)
        {
            setCancelled(true);
            return;
        }
        // Filled by the block passed to runAndWait and written out after it.
        List<String> lines = new ArrayList<>();
        // Columns and cell values are read through BackgroundRunner.runAndWait, the same route
        // ProfileEdit uses for its edits. The header and the rows use the same column order, so
        // the fields line up.
        BackgroundRunner.runAndWait(() -> {
            CompoundTable table = context.getTable();
            lines.add(table.getColumns().stream().map(c -> csv(c.getText())).collect(Collectors.joining(",")));
            for (Compound compound : table.getVisibleItems())
                lines.add(table.getColumns().stream().map(c -> csv(cell(c, compound))).collect(Collectors.joining(",")));
        });
        try
        {
            Files.write(path, lines, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            Alerts.show(context.getOwnerWindow(), "The table could not be written: " + e.getMessage(), "Export", Alerts.ERROR, true);
            setCancelled(true);
        }
    }

    private static String cell(TableColumn<Compound, ?> column, Compound compound)
    {
        Object value = column.getCellObservableValue(compound).getValue();
        // Colours are written through toString and every other value through String.valueOf, so a
        // null cell becomes the text null.
        return value instanceof javafx.scene.paint.Color ? value.toString() : String.valueOf(value);
    }

    /** A CSV field: quoted when it holds a comma or a quote. */
    static String csv(String text)
    {
        // Example: a,b is written as "a,b" and x"y is written as "x""y". Text with neither
        // character is left as it is.
        return text.contains(",") || text.contains("\"") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }
}
