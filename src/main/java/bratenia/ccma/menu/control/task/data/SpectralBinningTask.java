/*
 * Sums the spectrum's intensity into fixed-width ppm bins and saves them as CSV. run checks that a
 * spectrum is open, asks for the bin width with a default of 0.04, asks for the file, and then
 * writes the lines that bin builds from the fit-excluded regions. bin walks the points once, skips
 * those inside any excluded region, and writes only the bins that received a point. Each cancelled
 * step and a failed write mark the command cancelled.
 */
package bratenia.ccma.menu.control.task.data;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.numbers.NumberRange;
import bratenia.ccma.core.regions.RegionUtils;
import bratenia.ccma.core.ui.controls.fields.NumberField;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.core.ui.dialogs.modal.ModalDialog;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.ranges.Region2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Writes the integral of the spectrum in bins of a width the user gives, across the axis from its
 * high ppm end, as CSV; points in the excluded regions (the spectrum's and the fit preference's)
 * are left out, and bins with no point left are not written.
 */
public class SpectralBinningTask extends Command
{
    private final ProjectContext context;

    public SpectralBinningTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        Spectrum spectrum = context.getState().getSpectrum();
        if (spectrum == null)
        {
            Alerts.show(context.getOwnerWindow(), "Open a spectrum first.", "Spectral Binning", Alerts.INFORMATION, true);
            setCancelled(true);
            return;
        }
        ModalDialog dialog = new ModalDialog(context.getOwnerWindow(), "Spectral Binning", null, false, true)
        {
            private final NumberField field = new NumberField(NumberRange.ofDecimals(ParameterRanges.tinyRange.getMin(),
                    ParameterRanges.tinyRange.getMax(), 0, 4));

            @Override
            protected Region createContent()
            {
                Label error = new Label();
                error.setWrapText(true);
                // On each edit, OK is enabled only for a valid value, and the error label stays
                // blank while the field is valid or empty.
                field.textProperty().addListener(o -> {
                    getOkButton().setDisable(!field.isValid());
                    error.setText(field.isValid() || field.getText().isEmpty() ? "" : field.getErrorMessage(false));
                });
                field.setValue(0.04);
                VBox box = new VBox(8, new Label("Bin width (ppm):"), field, error);
                box.setPrefWidth(320);
                return box;
            }

            @Override
            protected void onButtonPressed(ButtonBase button)
            {
                setResult(button == getOkButton() ? field.getValue() : null);
            }
        }.showDialog();
        if (dialog.isAborted() || dialog.getResult() == null)
        {
            setCancelled(true);
            return;
        }
        // The only non-null result is the field's value, which is set when OK is pressed.
        double width = (Double) dialog.getResult();
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save Spectral Bins");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        Path path = context.choose(chooser, true);
        if (path == null)
        {
            setCancelled(true);
            return;
        }
        try
        {
            // The excluded regions come from RegionUtils for this spectrum and are handed to bin
            // together with the width.
            Files.write(path, bin(spectrum, width, RegionUtils.getFitExcludedRegions(spectrum)), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            Alerts.show(context.getOwnerWindow(), "The bins could not be written: " + e.getMessage(), "Spectral Binning", Alerts.ERROR, true);
            setCancelled(true);
        }
    }

    /** The CSV lines: a header, then each bin's ppm bounds and the integral (intensity times ppm) of its points. */
    static List<String> bin(Spectrum spectrum, double width, Collection<Region2> excluded)
    {
        double start = spectrum.getStartPpm();
        // Number of bins over the span from the start ppm down to the end ppm. The 1e-9 keeps an
        // exact multiple from rounding up, so a 10 ppm span with width 0.04 gives 250 bins even if
        // the division lands a hair above 250.
        int count = (int) Math.ceil((start - spectrum.getEndPpm()) / width - 1e-9);
        double[] sums = new double[count];
        boolean[] used = new boolean[count];
        double[] ppm = spectrum.getPoints();
        double[] data = spectrum.getIntensities();
        // Every point is weighted by the same spacing, the span divided by the gaps between
        // points. For example, 10 ppm over 1001 points gives 0.01.
        double step = (start - spectrum.getEndPpm()) / (data.length - 1);
        for (int p = 0; p < data.length; p++)
        {
            double x = ppm[p];
            if (excluded.stream().anyMatch(r -> r.contains(x)))
                continue;
            // Bins are counted down from the start ppm. Example: with start 10 and width 0.04, x =
            // 9.95 gives 0.05 / 0.04 = 1.25, which is bin 1. min places a point at the end ppm,
            // which lies on the last edge, in the last bin.
            int bin = Math.min(count - 1, (int) ((start - x) / width));
            // Each point adds its intensity times the spacing step, so the bin sum approximates
            // the integral.
            sums[bin] += data[p] * step;
            // Marks that the bin got at least one point, so a bin whose points were all excluded
            // is not written.
            used[bin] = true;
        }
        List<String> lines = new ArrayList<>();
        lines.add("From (ppm),To (ppm),Integral");
        // Bin b runs from start - b * width down to start - (b + 1) * width, with the lower bound
        // clipped to the end ppm. Example: with start 10, width 0.04 and b = 1, the row starts
        // 9.9600,9.9200. The integral uses %.6g, which gives six significant digits.
        for (int b = 0; b < count; b++)
            if (used[b])
                lines.add(String.format(Locale.ROOT, "%.4f,%.4f,%.6g", start - b * width, Math.max(spectrum.getEndPpm(), start - (b + 1) * width), sums[b]));
        return lines;
    }
}
