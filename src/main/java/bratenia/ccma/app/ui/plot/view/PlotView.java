/*
 * Redraws on every layout pass: setting data requests a layout, and layoutChildren rebuilds the
 * polyline and both labels from the current PreviewData and the pane's size. Values are scaled
 * between their own minimum and maximum into the height left above the labels, and the line is
 * drawn as one vertical stroke per column, with no more columns than pixels.
 */
package bratenia.ccma.app.ui.plot.view;

import bratenia.ccma.app.ui.controls.preview.PreviewData;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Polyline;
import javafx.scene.text.Text;

/**
 * Draws a PreviewData line across its area, the high ppm end at the left, with the ppm of both
 * ends below it.
 */
public final class PlotView extends Pane
{
    private final ObjectProperty<PreviewData> data = new SimpleObjectProperty<>();
    private final Polyline line = new Polyline();
    private final Text left = new Text();
    private final Text right = new Text();

    public PlotView()
    {
        setPrefSize(480, 320);
        setStyle("-fx-background-color: white; -fx-border-color: lightgray");
        getChildren().addAll(line, left, right);
        // Every data change, to null as well, triggers layoutChildren, which is where all drawing
        // happens.
        data.addListener(o -> requestLayout());
    }

    /** Changes when another line is set. */
    public Observable plotChanged()
    {
        return data;
    }

    public PreviewData getData()
    {
        return data.get();
    }

    public void setData(PreviewData value)
    {
        data.set(value);
    }

    @Override
    protected void layoutChildren()
    {
        PreviewData d = data.get();
        line.getPoints().clear();
        left.setText(d == null ? "" : String.format("%.2f ppm", d.getStartPpm()));
        right.setText(d == null ? "" : String.format("%.2f ppm", d.getEndPpm()));
        double textHeight = left.getLayoutBounds().getHeight();
        double w = getWidth();
        // The bottom strip, one text line plus 4 pixels, holds the labels; the curve uses the rest
        // of the height.
        double h = getHeight() - textHeight - 4;
        left.relocate(2, h + 2);
        right.relocate(w - right.getLayoutBounds().getWidth() - 2, h + 2);
        // With no data or fewer than two values only the labels are updated, and the line stays
        // empty.
        if (d == null || d.getValues().length < 2)
            return;
        double[] v = d.getValues();
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double y : v)
        {
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        // A flat line would divide by zero, so its span is set to 1 and the line lies along the
        // bottom.
        double span = max > min ? max - min : 1.0;
        // per pixel column the lowest and highest value, so that narrow peaks stay visible
        int columns = (int) Math.max(1, Math.min(w, v.length));
        for (int c = 0; c < columns; c++)
        {
            // With 1000 values at 480 pixels there are 480 columns; column 0 covers values 0 and
            // 1, column 1 values 2 and 3.
            int from = (int) ((long) c * v.length / columns);
            // With fewer values than pixels each column gets exactly one value; the from + 1 floor
            // keeps every range non-empty.
            int to = (int) Math.max(from + 1, (long) (c + 1) * v.length / columns);
            double lo = v[from];
            double hi = v[from];
            for (int i = from; i < to; i++)
            {
                lo = Math.min(lo, v[i]);
                hi = Math.max(hi, v[i]);
            }
            // Columns spread evenly from x 0 to the full width; a single column sits at 0.
            double x = columns > 1 ? w * c / (columns - 1) : 0;
            // Each column adds its low and high points at the same x; y grows downward, so higher
            // values are drawn nearer the top.
            line.getPoints().addAll(x, h - (lo - min) / span * h, x, h - (hi - min) / span * h);
        }
    }
}
