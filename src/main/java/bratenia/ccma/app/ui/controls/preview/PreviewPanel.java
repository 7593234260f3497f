/*
 * Wraps one PlotView in a StackPane for a dialog's preview; clear sets the plot's data to null,
 * show sets it to the given line, and getPlotView exposes the view itself.
 */
package bratenia.ccma.app.ui.controls.preview;

import bratenia.ccma.app.ui.plot.view.PlotView;

import javafx.scene.layout.StackPane;

/**
 * A dialog's preview: a plot of the line it shows.
 */
public final class PreviewPanel extends StackPane
{
    private final PlotView plotView = new PlotView();

    public PreviewPanel()
    {
        getChildren().add(plotView);
    }

    public PlotView getPlotView()
    {
        return plotView;
    }

    public void clear()
    {
        plotView.setData(null);
    }

    public void show(PreviewData data)
    {
        plotView.setData(data);
    }
}
