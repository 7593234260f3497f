package bratenia.ccma.menu.view;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.menu.analysis.Profile;
import bratenia.ccma.menu.session.SessionState;
import bratenia.ccma.overlay.GraphViewer;

import java.util.Set;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

/**
 * Draws the session's spectrum (black) on a ppm axis running from high to low, with the sum line
 * of the profiled compounds (blue), the subtraction line, spectrum less sum line (red), and each
 * selected profiled compound in its colour. The vertical scale fits the spectrum outside the
 * reference signal.
 */
public class SpectrumView implements GraphViewer
{
    private final SessionState state;
    private final Canvas canvas = new Canvas();
    private final Pane pane = new Pane(canvas);

    public SpectrumView(SessionState state)
    {
        this.state = state;
        canvas.widthProperty().bind(pane.widthProperty());
        canvas.heightProperty().bind(pane.heightProperty());
        canvas.widthProperty().addListener(o -> draw());
        canvas.heightProperty().addListener(o -> draw());
        pane.setMinSize(200, 150);
        state.addChangeListener(change -> {
            if (change != SessionState.Change.DIRTY && change != SessionState.Change.COMMAND)
                draw();
        });
    }

    public Node getNode()
    {
        return pane;
    }

    /** The displayed profile: the sum line, or null. */
    public Profile getProfile()
    {
        return state.getSumLine();
    }

    @Override
    public void setBusy(boolean busy, String reason)
    {
        pane.setCursor(busy ? Cursor.WAIT : null);
    }

    /** Draws everything anew. */
    public void draw()
    {
        GraphicsContext g = canvas.getGraphicsContext2D();
        double w = canvas.getWidth();
        double h = canvas.getHeight();
        g.setFill(Color.WHITE);
        g.fillRect(0, 0, w, h);
        Spectrum spectrum = state.getSpectrum();
        if (spectrum == null || w <= 0 || h <= 0)
            return;
        double[] data = spectrum.getIntensities();
        int reference = (int) Math.round(spectrum.getReference().getPosition());
        double skip = Math.abs(spectrum.ppmToPoint(0.1) - spectrum.ppmToPoint(0.0));
        double top = 0.0;
        for (int i = 0; i < data.length; i++)
            if (Math.abs(i - reference) > skip)
                top = Math.max(top, data[i]);
        double scale = top > 0 ? 0.9 * h / top : 1.0;
        double base = 0.95 * h;
        g.setStroke(Color.LIGHTGRAY);
        g.strokeLine(0, base, w, base);
        for (int ppm = (int) Math.floor(spectrum.getStartPpm()); ppm >= spectrum.getEndPpm(); ppm--)
        {
            double x = spectrum.ppmToPoint(ppm) * w / (data.length - 1);
            g.setFill(Color.DIMGRAY);
            g.fillText(Integer.toString(ppm), x + 2, h - 2);
        }
        plot(g, data, w, base, scale, Color.BLACK);
        Profile sum = state.getSumLine();
        if (sum != null)
        {
            plot(g, state.getSubtractionLine(), w, base, scale, Color.rgb(200, 40, 40, 0.7));
            plot(g, sum.getValues(), w, base, scale, Color.rgb(30, 90, 220));
            for (Compound c : state.getSelection())
            {
                PeakModel model = state.getLibrary().getModel(c);
                if (model == null || !state.getTransforms().contains(c))
                    continue;
                Profile line = new Profile(spectrum, true);
                line.add(Set.of(model));
                plot(g, line.getValues(), w, base, scale, state.getColorRegistry().getDisplayColor(c, state.getTransforms()));
            }
        }
    }

    private static void plot(GraphicsContext g, double[] values, double w, double base, double scale, Color color)
    {
        g.setStroke(color);
        g.beginPath();
        int n = values.length;
        int step = Math.max(1, n / (int) Math.max(1, 2 * w));
        for (int i = 0; i < n; i += step)
        {
            double low = values[i];
            double high = values[i];
            for (int k = i; k < Math.min(n, i + step); k++)
            {
                low = Math.min(low, values[k]);
                high = Math.max(high, values[k]);
            }
            double x = i * w / (n - 1);
            if (i == 0)
                g.moveTo(x, base - high * scale);
            g.lineTo(x, base - high * scale);
            g.lineTo(x, base - low * scale);
        }
        g.stroke();
    }
}
