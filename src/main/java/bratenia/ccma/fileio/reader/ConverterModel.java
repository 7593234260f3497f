/*
 * Binds the converter dialog's text fields to a ConverterState for the loader that SpectrumReader
 * read last. The constructor fills the fields from the file's state, then starts two counters that
 * tick on every calibration or processing edit. Observers of calibrationChanged and
 * processingChanged hear edits this way without reading the fields. getState parses and checks the
 * fields on demand, getPreview loads a spectrum from that state, and dispose detaches the
 * counters' listeners.
 */
package bratenia.ccma.fileio.reader;

import bratenia.ccma.app.fileio.convert.ConverterState;
import bratenia.ccma.app.fileio.convert.ConverterStrings;
import bratenia.ccma.app.fileio.convert.SpectrumLoader;
import bratenia.ccma.app.ui.controls.preview.PreviewData;
import bratenia.ccma.core.data.spectrum.Experiment;
import bratenia.ccma.core.ui.layout.UiScale;

import com.google.common.base.Preconditions;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

/**
 * The converter dialog's model: calibration and processing fields for the file last read
 * (SpectrumReader.getCurrentLoader()), the state they make, the file's own state and a preview of
 * the converted spectrum. Processing fields are disabled for a processed spectrum.
 */
public final class ConverterModel
{
    /** The most points a FID may be zero filled to. */
    public static final int MAX_POINTS = 1 << 20;

    private final SpectrumLoader loader;
    private final SpectrumInfo info;
    private final TextField referencePpm = new TextField();
    private final TextField referenceAmount = new TextField();
    private final TextField zeroFill = new TextField();
    private final TextField lineBroadening = new TextField();
    private final TextField phase0 = new TextField();
    private final TextField phase1 = new TextField();
    /**
     * Counters, not values: each edit adds one, and only the change matters to observers.
     */
    private final SimpleLongProperty calibration = new SimpleLongProperty();
    private final SimpleLongProperty processing = new SimpleLongProperty();
    private final InvalidationListener calibrationEdit = o -> calibration.set(calibration.get() + 1);
    private final InvalidationListener processingEdit = o -> processing.set(processing.get() + 1);
    private final GridPane calibrationPane;
    private final GridPane processingPane;

    private ConverterModel(SpectrumLoader loader)
    {
        this.loader = loader;
        this.info = new SpectrumInfo(loader.getFileState());
        calibrationPane = grid(new String[] { ConverterStrings.convReferencePpm$, ConverterStrings.convReferenceAmount$ },
                referencePpm, referenceAmount);
        processingPane = grid(new String[] { ConverterStrings.convZeroFill$, ConverterStrings.convLineBroadening$,
                ConverterStrings.convPhase0$, ConverterStrings.convPhase1$ }, zeroFill, lineBroadening, phase0, phase1);
        // For a processed spectrum the processing fields stay in the state but cannot be edited.
        // The note goes on row 4, below the four field rows, spanning the label and field columns.
        if (!loader.isFid())
        {
            processingPane.setDisable(true);
            processingPane.add(new Label(ConverterStrings.convProcessedNote$), 0, 4, 2, 1);
        }
        // The fields are filled before the listeners are added, so the initial values do not count
        // as edits.
        setState(info.getState());
        referencePpm.textProperty().addListener(calibrationEdit);
        referenceAmount.textProperty().addListener(calibrationEdit);
        for (TextField f : new TextField[] { zeroFill, lineBroadening, phase0, phase1 })
            f.textProperty().addListener(processingEdit);
    }

    /** The model for the file of the given type that SpectrumReader.open read last. */
    public static ConverterModel create(FileType fileType)
    {
        SpectrumLoader loader = SpectrumReader.getCurrentLoader();
        // Throws IllegalStateException when nothing was read; fileType only names the file kind in
        // the message.
        Preconditions.checkState(loader != null, "no %s file has been read", fileType);
        return new ConverterModel(loader);
    }

    private static GridPane grid(String[] labels, TextField... fields)
    {
        GridPane grid = new GridPane();
        grid.setHgap(UiScale.scale(0.5));
        grid.setVgap(UiScale.scale(0.3));
        // Label i goes beside field i, so labels must hold at least as many entries as fields.
        for (int i = 0; i < fields.length; i++)
        {
            fields[i].setPrefColumnCount(8);
            grid.addRow(i, new Label(labels[i]), fields[i]);
        }
        return grid;
    }

    public void dispose()
    {
        referencePpm.textProperty().removeListener(calibrationEdit);
        referenceAmount.textProperty().removeListener(calibrationEdit);
        for (TextField f : new TextField[] { zeroFill, lineBroadening, phase0, phase1 })
            f.textProperty().removeListener(processingEdit);
    }

    public Pane getCalibrationPane()
    {
        return calibrationPane;
    }

    public Pane getProcessingPane()
    {
        return processingPane;
    }

    public Observable calibrationChanged()
    {
        return calibration;
    }

    public Observable processingChanged()
    {
        return processing;
    }

    public SpectrumInfo getSpectrumInfo()
    {
        return info;
    }

    /**
     * The state the fields give; null when one is not a number, the concentration is not
     * positive, or a FID's zero filling is no power of two up to MAX_POINTS or its line broadening negative.
     */
    public ConverterState getState()
    {
        try
        {
            // Any field that does not parse makes the whole state null, including the disabled
            // processing fields of a processed spectrum.
            ConverterState s = new ConverterState(Integer.parseInt(zeroFill.getText().trim()), parse(lineBroadening),
                    parse(phase0), parse(phase1), parse(referencePpm), parse(referenceAmount));
            // A bitCount of 1 with a value above 1 means a power of two from 2 up. So 16384
            // passes, while 1000 (six bits set) and 1 fail; the cap is 1048576.
            boolean processingValid = !loader.isFid() || Integer.bitCount(s.getZeroFill()) == 1 && s.getZeroFill() > 1 && s.getZeroFill() <= MAX_POINTS
                    && s.getLineBroadening() >= 0;
            // The reference amount must be positive for every file type.
            return processingValid && s.getReferenceAmount() > 0 ? s : null;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static double parse(TextField field)
    {
        double value = Double.parseDouble(field.getText().trim());
        // parseDouble accepts "NaN" and "Infinity"; they are rejected here through the same
        // exception the caller already catches.
        if (!Double.isFinite(value))
            throw new NumberFormatException(field.getText());
        return value;
    }

    /**
     * After construction, text changes made here can notify the counters' observers just as a user
     * edit would.
     */
    public void setState(ConverterState s)
    {
        zeroFill.setText(Integer.toString(s.getZeroFill()));
        lineBroadening.setText(Double.toString(s.getLineBroadening()));
        phase0.setText(Double.toString(s.getPhase0()));
        phase1.setText(Double.toString(s.getPhase1()));
        referencePpm.setText(Double.toString(s.getReferencePpm()));
        referenceAmount.setText(Double.toString(s.getReferenceAmount()));
    }

    /** The spectrum the fields convert to; null when they are not valid. */
    public PreviewData getPreview()
    {
        ConverterState s = getState();
        if (s == null)
            return null;
        // Each call loads anew from the current fields; invalid fields return null before any load
        // happens.
        Experiment e = loader.load(s);
        // The preview carries the data and its ppm range from the loaded experiment.
        return new PreviewData(e.getData(), e.getStartPpm(), e.getEndPpm());
    }
}
