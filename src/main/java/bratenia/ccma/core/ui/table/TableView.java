package bratenia.ccma.core.ui.table;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableColumn;

/**
 * A table whose columns the user may choose: it knows all its columns, and shows those chosen.
 */
public class TableView<T> extends javafx.scene.control.TableView<T>
{
    /**
     * Every column ever added, in adding order; the table shows a subset of these.
     */
    private final List<TableColumn<T, ?>> allColumns = new ArrayList<>();

    /** Adds a column to the table's choice and shows it. */
    protected void addColumn(TableColumn<T, ?> column)
    {
        allColumns.add(column);
        getColumns().add(column);
    }

    public List<TableColumn<T, ?>> getAllColumns()
    {
        return allColumns;
    }

    /** Shows the chosen columns, in the table's order. */
    public void showColumns(List<TableColumn<T, ?>> chosen)
    {
        // Starting from allColumns keeps the table's order whatever order chosen has. Columns
        // outside allColumns and duplicates in chosen are dropped. An empty list shows no columns.
        List<TableColumn<T, ?>> shown = new ArrayList<>(allColumns);
        shown.retainAll(chosen);
        getColumns().setAll(shown);
    }
}
