/*
 * Renders the session onto a canvas that tracks its pane's size, redrawing in full on every
 * resize, every overlay addition or removal, and every session change except DIRTY or COMMAND.
 * Each draw clears to white, works out the vertical scale and shades the selected peak regions. It
 * then plots the spectrum, subtraction, sum, single-compound and overlay lines in that order, so
 * later lines paint over earlier ones. A SPECTRUM change also resets the view modes.
 */
package bratenia.ccma.menu.view;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.peaks.refs.Peak;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.workspace.base.viewmodes.ViewModeManager;
import bratenia.ccma.menu.analysis.Profile;
import bratenia.ccma.menu.session.SessionState;
import bratenia.ccma.overlay.GraphViewer;
import bratenia.ccma.overlay.OverlayId;
import bratenia.ccma.overlay.OverlayListener;
import bratenia.ccma.overlay.OverlayStore;
import bratenia.utils.ranges.Region2;
import bratenia.utils.threads.BackgroundRunner;

import java.nio.file.Path;
import java.util.Set;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

/**
 * Draws the session's spectrum (black) on a ppm axis running from high to low, with the sum line
 * of the profiled compounds (blue), the subtraction line, spectrum less sum line (red), each
 * selected profiled compound in its colour, the selected peaks' regions shaded, and the overlays in their colours, scaled by the
 * overlay view's scale and named top left. The vertical scale fits the spectrum outside the
 * reference signal, unless the view modes hold another.
 */
public class SpectrumView implements GraphViewer
{
    private final SessionState state;
    private final Canvas canvas = new Canvas();
    private final Pane pane = new Pane(canvas);
    private final ViewModeManager viewModes = new ViewModeManager(this::draw);

    public SpectrumView(SessionState state)
    {
        this.state = state;
        // A Canvas does not size itself, so it is bound to the pane, and the listeners below
        // redraw after each size change.
        canvas.widthProperty().bind(pane.widthProperty());
        canvas.heightProperty().bind(pane.heightProperty());
        canvas.widthProperty().addListener(o -> draw());
        canvas.heightProperty().addListener(o -> draw());
        pane.setMinSize(200, 150);
        state.addChangeListener(change -> {
            // SELECTION still redraws here, unlike in the compound table, because selected
            // compounds and peaks are drawn.
            if (change != SessionState.Change.DIRTY && change != SessionState.Change.COMMAND)
                draw();
            if (change == SessionState.Change.SPECTRUM)
                viewModes.reset();
        });
        state.getOverlays().addListener(new OverlayListener()
        {
            // The arguments are ignored, since draw reads every overlay afresh from the store.
            @Override
            public void overlayAdded(OverlayId id, String name, Spectrum spectrum, Path path)
            {
                draw();
            }

            @Override
            public void overlayRemoved(OverlayId id)
            {
                draw();
            }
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

    @Override
    public ViewModeManager getViewModes()
    {
        return viewModes;
    }

    @Override
    public void update(boolean now)
    {
        if (now)
            draw();
        else
            BackgroundRunner.runLater(this::draw);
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
        // The background is cleared first, so with no spectrum or a zero-size canvas the view is
        // left white.
        if (spectrum == null || w <= 0 || h <= 0)
            return;
        double[] data = spectrum.getIntensities();
        int reference = (int) Math.round(spectrum.getReference().getPosition());
        // Points within 0.1 ppm of the reference are left out of the maximum, so its tall peak
        // does not flatten the rest: with skip 12.5 and the reference at point 4000, points 3988
        // to 4012 are ignored.
        double skip = Math.abs(spectrum.ppmToPoint(0.1) - spectrum.ppmToPoint(0.0));
        double top = 0.0;
        for (int i = 0; i < data.length; i++)
            if (Math.abs(i - reference) > skip)
                top = Math.max(top, data[i]);
        top = viewModes.topFor(top);
        // The top reaches 90% of the height above a base line at 95%: h 400 and top 2000 give
        // scale 0.18 and base 380, so the top lands at y 20; a top of zero or below gives scale 1.
        double scale = top > 0 ? 0.9 * h / top : 1.0;
        double base = 0.95 * h;
        g.setStroke(Color.LIGHTGRAY);
        g.strokeLine(0, base, w, base);
        // Labels each whole ppm from the start down to the end, converting the ppm to a point
        // index and the index to pixels.
        for (int ppm = (int) Math.floor(spectrum.getStartPpm()); ppm >= spectrum.getEndPpm(); ppm--)
        {
            double x = spectrum.ppmToPoint(ppm) * w / (data.length - 1);
            g.setFill(Color.DIMGRAY);
            g.fillText(Integer.toString(ppm), x + 2, h - 2);
        }
        double dx = w / (data.length - 1);
        PeakModel focused = state.getPeakModel();
        g.setFill(Color.rgb(255, 230, 120, 0.5));
        for (Object peak : state.getSelectedPeaks())
        {
            // Shaded from the region's max ppm on the left to its min ppm, as the focused peak
            // model gives the region.
            Region2 region = focused.getRegion(((Peak) peak).getId(), true);
            double from = spectrum.ppmToPoint(region.getMax()) * dx;
            g.fillRect(from, 0, spectrum.ppmToPoint(region.getMin()) * dx - from, base);
        }
        plot(g, data, 0, dx, base, scale, Color.BLACK);
        Profile sum = state.getSumLine();
        if (sum != null)
        {
            plot(g, state.getSubtractionLine(), 0, dx, base, scale, Color.rgb(200, 40, 40, 0.7));
            plot(g, sum.getValues(), 0, dx, base, scale, Color.rgb(30, 90, 220));
            // Each selected compound that has a library model and is contained in the transforms
            // is plotted alone, as a fresh Profile holding only that model.
            for (Compound c : state.getSelection())
            {
                PeakModel model = state.getLibrary().getModel(c);
                if (model == null || !state.getTransforms().contains(c))
                    continue;
                Profile line = new Profile(spectrum, true);
                line.add(Set.of(model));
                plot(g, line.getValues(), 0, dx, base, scale, state.getColorRegistry().getDisplayColor(c, state.getTransforms()));
            }
        }
        OverlayStore overlays = state.getOverlays();
        int row = 0;
        for (OverlayId id : overlays.getSortedIds())
        {
            Spectrum overlay = overlays.getSpectrum(id);
            Color color = state.getColorer().getColor(id);
            // An overlay's ends are placed on the main spectrum's axis and its own points are
            // spread evenly between them: 501 points spanning pixels 100 to 600 get one pixel
            // each.
            double first = spectrum.ppmToPoint(overlay.getStartPpm()) * dx;
            double last = spectrum.ppmToPoint(overlay.getEndPpm()) * dx;
            plot(g, overlay.getData(), first, (last - first) / (overlay.getPointCount() - 1), base,
                    scale * state.getOverlayView().getScale(), color);
            g.setFill(color);
            // Names stack down from y 16, 14 pixels apart, each in its overlay's colour.
            g.fillText(overlays.getName(id), 8, 16 + 14 * row++);
        }
    }

    /** Plots values from x0 on, dx apart. */
    private static void plot(GraphicsContext g, double[] values, double x0, double dx, double base, double scale, Color color)
    {
        g.setStroke(color);
        g.beginPath();
        int n = values.length;
        // Keeps about two samples per pixel: dx 0.1 gives step 5, while dx 0.6 gives 0 and so step
        // 1.
        int step = Math.max(1, (int) (0.5 / Math.abs(dx)));
        for (int i = 0; i < n; i += step)
        {
            double low = values[i];
            double high = values[i];
            // Each run of step points becomes a vertical stroke from its maximum to its minimum,
            // so narrow peaks survive the thinning.
            for (int k = i; k < Math.min(n, i + step); k++)
            {
                low = Math.min(low, values[k]);
                high = Math.max(high, values[k]);
            }
            double x = x0 + i * dx;
            if (i == 0)
                g.moveTo(x, base - high * scale);
            g.lineTo(x, base - high * scale);
            g.lineTo(x, base - low * scale);
        }
        g.stroke();
    }
}
