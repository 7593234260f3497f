package bratenia.ccma.fileio.reader;

import bratenia.ccma.app.fileio.convert.ConverterState;
import bratenia.ccma.app.fileio.convert.ConverterStrings;
import bratenia.ccma.app.fileio.convert.SpectrumLoader;
import bratenia.ccma.core.data.spectrum.Experiment;

import java.io.IOException;
import java.nio.file.Path;

import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * Opens spectrum files from instruments: detects the type, reads the file, lets the user set the
 * conversion in the converter dialog and converts it.
 */
public final class VendorFiles
{
    /** The file names an Open chooser offers for them (Bruker and Agilent data lie in folders). */
    public static final ExtensionFilter FILTER = new ExtensionFilter(ConverterStrings.vendorFilesFilter$, "fid", "1r",
            "phasefile", "*.jdx", "*.dx", "*.jcamp", "*.fid", "*.ft", "*.ft1", "*.ft2", "*.jdf", "*.mnova");

    /**
     * Only the static members are used; no instance is made.
     */
    private VendorFiles()
    {
    }

    /**
     * Opens a vendor file; callable from any thread (the dialog runs on the FX thread).
     *
     * @param owner the converter dialog's owner, or null
     * @return the converted spectrum data, or null when the user cancelled
     * @throws IOException when the file is not recognised or cannot be read; its message is for the user
     */
    public static Experiment open(Path path, Window owner) throws IOException
    {
        // Detection comes first, so an unrecognised file is reported before any read is tried.
        FileType type = FileType.detect(path);
        if (!type.isKnown())
            throw new IOException(ConverterStrings.printf(ConverterStrings.fileUnrecognizedMessage$, path));
        // The loader is taken from SpectrumReader straight after this open. A null reader or a
        // null loader both end in the same unreadable-file error.
        SpectrumReader reader = SpectrumReader.open(path, null);
        SpectrumLoader loader = SpectrumReader.getCurrentLoader();
        if (reader == null || loader == null)
            throw new IOException(type == FileType.MNOVA ? ConverterStrings.printf(ConverterStrings.mnovaUnreadableMessage$, path)
                    : ConverterStrings.printf(ConverterStrings.fileUnreadableMessage$, path, type.getDescription()));
        // A null result means the dialog was cancelled. It becomes a null return, not an
        // exception, and nothing is loaded.
        ConverterState state = (ConverterState) new ConverterDialog(owner, type).showDialog().getResult();
        return state == null ? null : loader.load(state);
    }
}
