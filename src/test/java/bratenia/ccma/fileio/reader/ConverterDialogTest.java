/*
 * Tests the converter dialog's three outcomes for a FID loaded once for the whole class. OK
 * returns a state that carries the edited zero fill. Reset followed by OK returns the loader's own
 * file state. Cancel returns null. Each dialog is shown off the test thread through a
 * CompletableFuture; the test polls for its modal window, scripts the controls on the FX thread,
 * and waits up to ten seconds for the result.
 */
package bratenia.ccma.fileio.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.fileio.convert.ConverterState;
import bratenia.ccma.testing.TestSpectra;
import bratenia.utils.threads.BackgroundRunner;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterDialogTest
{
    @TempDir
    static Path dir;

    @BeforeAll
    static void readFid() throws Exception
    {
        TestSpectra.startFx();
        // Without this, closing the last window would end the JavaFX platform, and later dialogs
        // in the test could not show.
        Platform.setImplicitExit(false);
        // Opening the sample leaves the current loader that the test reads its file state from.
        SpectrumReader.open(VendorSamples.bruker(dir.resolve("b"), 180), null);
    }

    @Test
    void okResetAndCancelGiveTheirStates() throws Exception
    {
        // This is the state as loaded, which Reset must restore.
        ConverterState file = SpectrumReader.getCurrentLoader().getFileState();
        assertEquals(2048, ((ConverterState) answer(root -> {
            // Index 2 is treated as the zero-fill field; 2048 is a power of two, so OK is accepted
            // and the result carries it.
            field(root, 2).setText("2048");
            button(root, "OK").fire();
        })).getZeroFill());
        assertEquals(file, answer(root -> {
            // The edit to field 0 is undone by Reset, so the result must equal the loaded state.
            field(root, 0).setText("4.5");
            button(root, "Reset").fire();
            button(root, "OK").fire();
        }));
        assertNull(answer(root -> {
            // 1000 is not a power of two, so OK stays disabled and only Cancel can close the
            // dialog, giving null.
            field(root, 2).setText("1000");
            assertTrue(button(root, "OK").isDisabled(), "no power of two");
            button(root, "Cancel").fire();
        }));
    }

    /** Shows the dialog, runs the script on its content from the FX thread and gives the result. */
    private static Object answer(Consumer<Parent> script) throws Exception
    {
        // supplyAsync shows the dialog on the common pool, which keeps the test thread free to
        // find and script the dialog while it is open.
        CompletableFuture<Object> result = CompletableFuture.supplyAsync(
                () -> new ConverterDialog(null, FileType.BRUKER_FID).showDialog().getResult());
        AtomicReference<Parent> root = new AtomicReference<>();
        // Polls up to 400 times, 25 ms apart (about ten seconds), for a showing Stage whose
        // modality is not NONE, and takes it as the dialog. If none appears, root stays null and
        // the script fails on it.
        for (int i = 0; i < 400 && root.get() == null; i++)
        {
            Thread.sleep(25);
            BackgroundRunner.runAndWait(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w instanceof Stage
                    && ((Stage) w).getModality() != Modality.NONE).findFirst()
                    .ifPresent(w -> root.set(w.getScene().getRoot())));
        }
        BackgroundRunner.runAndWait(() -> script.accept(root.get()));
        // Throws TimeoutException if the script did not close the dialog within ten seconds.
        return result.get(10, TimeUnit.SECONDS);
    }

    private static Button button(Parent root, String text)
    {
        // get() throws NoSuchElementException when no button has the text.
        return (Button) nodes(root, ".button").stream().filter(n -> text.equals(((Button) n).getText())).findFirst().get();
    }

    private static TextField field(Parent root, int index)
    {
        // The index follows lookup order, so it depends on the dialog's layout.
        return (TextField) nodes(root, ".text-field").get(index);
    }

    private static List<Node> nodes(Parent root, String selector)
    {
        return List.copyOf(root.lookupAll(selector));
    }
}
