/*
 * Opens a vendor sample through OpenSpectrumTask, answering the converter dialog with OK. The
 * window must then show a spectrum with the sample's point count, an empty profile and no file
 * path. Opening a plain text file afterwards is refused and leaves that spectrum in place.
 */
package bratenia.ccma.fileio.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.application.registry.open.OpenOptions;
import bratenia.ccma.menu.control.task.file.OpenSpectrumTask;
import bratenia.ccma.testing.TestWindow;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenVendorFileTest
{
    @Test
    void aVendorFileOpensThroughTheConverterAndAnUnknownOneIsRefused(@TempDir Path dir) throws Exception
    {
        TestWindow window = TestWindow.open(null);
        // The answer is queued before execute, for the dialog that the open shows.
        TestWindow.answerLater("OK");
        window.execute(new OpenSpectrumTask(window.context, new OpenOptions(VendorSamples.bruker(dir.resolve("b"), 0.0))));
        assertEquals(VendorSamples.N, window.context.getState().getSpectrum().getPointCount());
        assertEquals(0, window.context.getState().getTransforms().getCount());
        assertNull(window.context.getState().getPath());

        Path unknown = Files.writeString(dir.resolve("notes.txt"), "no spectrum");
        TestWindow.answerLater("OK");
        window.execute(new OpenSpectrumTask(window.context, new OpenOptions(unknown)));
        // The point count is still the sample's, so the refused file replaced nothing.
        assertEquals(VendorSamples.N, window.context.getState().getSpectrum().getPointCount());
    }
}
