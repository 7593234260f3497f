/*
 * Tests the overlay commands by adding another .cnx file to an opened Profiler window through the
 * Overlays menu in four modes and comparing each overlay's data with values computed from the same
 * simulated spectra. It also tests removing overlays, building an OverlayPlan from paths or from a
 * stack's state, the overlay limit, and a batch add with one unreadable file. Menu-driven tests
 * use a real window from TestWindow. The plan, limit and bad-file tests use the minimal Stack
 * context, which needs only the FX toolkit. Each test gets fresh sample and other files, written
 * into its own temporary folder before it runs.
 */
package bratenia.ccma.overlay;

import static bratenia.ccma.testing.TestSpectra.compound;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.prefs.Preferences;
import bratenia.ccma.application.research.BinaryVectorWriter;
import bratenia.ccma.core.Messages;
import bratenia.ccma.core.data.spectrum.SpectrumType;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.workspace.base.viewmodes.ViewModeManager;
import bratenia.ccma.overlay.AddOverlayCommand.OverlayPlan;
import bratenia.ccma.testing.TestSpectra;
import bratenia.ccma.testing.TestWindow;
import bratenia.utils.threads.BackgroundRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverlayCommandsTest
{
    /**
     * JUnit gives each test a new folder, so files from one test never meet another's.
     */
    @TempDir
    Path dir;
    Path sample;
    Path other;
    /**
     * Kept so tests can compare overlays with the exact data written to other.cnx.
     */
    Spectrum otherSpectrum;
    final Compound alanine = compound("Alanine");
    final Compound lactate = compound("Lactate");

    /** A stacked view, as a program other than the Profiler has. */
    static final class Stack extends ViewContext
    {
        final GraphState state = new GraphState(true, "Stack")
        {
        };
        /**
         * The callback does nothing because no graph is drawn for this context.
         */
        final ViewModeManager modes = new ViewModeManager(() -> {});

        Stack()
        {
            super(AppType.PROFILER);
        }

        @Override
        public GraphDocument getDocument()
        {
            return null;
        }

        @Override
        public GraphState getGraphState()
        {
            return state;
        }

        @Override
        public GraphViewer getViewer()
        {
            // The viewer ignores busy and update calls, so commands run with no graph on screen.
            return new GraphViewer()
            {
                @Override
                public void setBusy(boolean busy, String reason)
                {
                }

                @Override
                public ViewModeManager getViewModes()
                {
                    return modes;
                }

                @Override
                public void update(boolean now)
                {
                }
            };
        }

        @Override
        public Window getOwnerWindow()
        {
            return null;
        }

        /**
         * Any chooser a command opens gets no file, so these tests pass paths to commands
         * directly.
         */
        @Override
        public Path choose(FileChooser chooser, boolean save)
        {
            return null;
        }
    }

    @BeforeEach
    void writeFiles() throws Exception
    {
        // The sample's profile matches its simulated alanine level of 0.8 mM.
        IdealTransforms profile = new IdealTransforms();
        profile.setConcentration(alanine, Concentration.of(0.8));
        sample = dir.resolve("sample.cnx");
        CnxFiles.write(sample, TestSpectra.simulate(Map.of(alanine, 0.8), 0.1), profile);
        profile = new IdealTransforms();
        // The profile lists only lactate at 2.0 mM, while the spectrum holds lactate at 2.5 and
        // alanine at 0.5, so the ideal and residual overlays differ visibly from the raw data.
        profile.setConcentration(lactate, Concentration.of(2.0));
        otherSpectrum = TestSpectra.simulate(Map.of(lactate, 2.5, alanine, 0.5), 0.1);
        other = dir.resolve("other.cnx");
        CnxFiles.write(other, otherSpectrum, profile);
    }

    /** Adds other.cnx in the mode from the Overlays menu and returns the one overlay's spectrum. */
    private Spectrum addFromMenu(TestWindow window, int mode)
    {
        // Queued first, because the menu item opens a file chooser that takes the next queued
        // path.
        window.chooseNext(other);
        fire(window, "Overlays", mode);
        OverlayStore store = window.context.getGraphState().getOverlays();
        assertEquals(1, store.size());
        OverlayId id = store.getSortedIds().first();
        assertEquals("other", store.getName(id));
        // A new overlay gets the Profiler's overlay colour preference, and its name is the file
        // name without .cnx.
        assertEquals(Preferences.getOverlayColor("Profiler"), window.context.getGraphState().getColorer().getColor(id));
        assertEquals(SpectrumType.OVERLAY, store.getSpectrum(id).getType());
        return store.getSpectrum(id);
    }

    private static void fire(TestWindow window, String menu, int item)
    {
        // Menu items are fired on the FX thread and picked by position, so these tests use 0
        // plain, 1 ideal, 2 residual, 3 DReSY and 5 remove all.
        BackgroundRunner.runAndWait(() -> {
            MenuBar bar = (MenuBar) ((BorderPane) window.context.getOwnerWindow().getScene().getRoot()).getTop();
            Menu found = bar.getMenus().stream().filter(m -> m.getText().equals(menu)).findFirst().get();
            found.getItems().get(item).fire();
        });
        // Waits for the command the item started and for any FX work it queued.
        window.waitIdle();
    }

    /** The file's profile summed from the library: the compounds' signals without the reference. */
    private double[] ideal()
    {
        // With zero noise both spectra are deterministic and share the same DSS peak, so
        // subtracting the reference-only spectrum leaves just lactate's signal at the profile's
        // 2.0 mM.
        double[] withReference = TestSpectra.simulate(Map.of(lactate, 2.0), 0).getData();
        double[] reference = TestSpectra.simulate(Map.of(), 0).getData();
        double[] ideal = new double[reference.length];
        for (int i = 0; i < ideal.length; i++)
            ideal[i] = withReference[i] - reference[i];
        return ideal;
    }

    @Test
    void plainOverlayIsTheFilesSpectrum()
    {
        TestWindow window = TestWindow.open(sample);
        assertArrayEquals(otherSpectrum.getData(), addFromMenu(window, 0).getData());
        // A plain overlay records no processing steps.
        assertEquals(List.of(), window.context.getGraphState().getProcessingInfo());
    }

    @Test
    void idealOverlayIsTheSumOfTheFilesProfile()
    {
        // A tolerance of 0.5 per point absorbs the 0.1 noise in the file's data.
        assertArrayEquals(ideal(), addFromMenu(TestWindow.open(sample), 1).getData(), 0.5);
    }

    @Test
    void residualOverlayIsTheSpectrumLessItsIdeal()
    {
        double[] expected = otherSpectrum.getData().clone();
        double[] ideal = ideal();
        for (int i = 0; i < expected.length; i++)
            expected[i] -= ideal[i];
        // The expected residual is what the profile misses: 0.5 mM of lactate, all the alanine,
        // the DSS peak and the noise.
        assertArrayEquals(expected, addFromMenu(TestWindow.open(sample), 2).getData(), 0.5);
    }

    @Test
    void dresyOverlayIsTheMagnitudeScaledAtTheReference()
    {
        double[] data = otherSpectrum.getData();
        // The reference position is truncated to a point index.
        int reference = (int) otherSpectrum.getReference().getPosition();
        double[] expected = BinaryVectorWriter.computeMagnitude(data);
        // The factor makes the expected values equal the data at the reference. For example, data
        // 1000 and magnitude 800 give 1.25, and every point is scaled by 1.25.
        double factor = data[reference] / expected[reference];
        for (int i = 0; i < expected.length; i++)
            expected[i] *= factor;
        assertArrayEquals(expected, addFromMenu(TestWindow.open(sample), 3).getData(), 1e-9);
    }

    @Test
    void removesOneOverlayByIdAndAllFromTheMenu()
    {
        TestWindow window = TestWindow.open(sample);
        OverlayStore store = window.context.getGraphState().getOverlays();
        addFromMenu(window, 0);
        RemoveOverlayCommand removeOne = new RemoveOverlayCommand(window.context, store.getSortedIds().first());
        window.execute(removeOne);
        assertEquals(0, store.size());
        assertFalse(removeOne.isAborted());
        // Running the command again when its id is already gone marks it aborted.
        window.execute(removeOne);
        assertTrue(removeOne.isAborted());

        addFromMenu(window, 0);
        fire(window, "Overlays", 5);
        assertEquals(0, store.size());
    }

    @Test
    void planFiltersSortsAndKeepsColours() throws Exception
    {
        // Only other and sample survive the filter; a folder named with .cnx and a text file are
        // dropped.
        Path folder = Files.createDirectory(dir.resolve("folder.cnx"));
        Path text = Files.writeString(dir.resolve("notes.txt"), "x");
        OverlayPlan plan = new OverlayPlan(Color.RED, other, folder, text, sample);
        assertEquals(List.of(other, sample), plan.getPaths());
        // A plan given a colour applies it to each kept path.
        assertEquals(Color.RED, plan.colorFor(sample));
        // A plan with no colour and only the folder and text file is refused.
        assertThrows(IllegalArgumentException.class, () -> new OverlayPlan(null, folder, text));

        // The Stack needs the FX toolkit but no window.
        TestSpectra.startFx();
        Stack stack = new Stack();
        OverlayStore store = stack.state.getOverlays();
        BackgroundRunner.runAndWait(() -> {
            // Overlays are added on the FX thread, and each id gets its own colour.
            stack.state.getColorer().setColor(store.addOverlay("sample", otherSpectrum, sample), Color.BLUE);
            stack.state.getColorer().setColor(store.addOverlay("other", otherSpectrum, other), Color.RED);
        });
        stack.state.getOverlayView().setScale(0.5);
        // Built from the stack's state, the plan takes each overlay's path and colour and the
        // overlay view's scale.
        plan = new OverlayPlan(stack.state);
        assertEquals(List.of(other, sample), plan.getPaths());
        // The paths come back as other then sample, each with the colour its overlay had.
        assertEquals(List.of(Color.RED, Color.BLUE), plan.getPaths().stream().map(plan::colorFor).collect(Collectors.toList()));
        assertEquals(0.5, plan.getScale());

        // without paths the stack's plan is the stack as it stands, emptied to be read again
        assertEquals(2, ((OverlayPlan) new StackPlanCommand(stack, null).execute().getResult()).getCount());
        assertEquals(0, store.size());
    }

    @Test
    void fullStackTakesNoMore()
    {
        TestSpectra.startFx();
        Stack stack = new Stack();
        BackgroundRunner.runAndWait(() -> {
            // Fills the stack up to the limit set in the preferences.
            for (int i = 0; i < Preferences.getInt("platform.graphs.maxoverlays"); i++)
                stack.state.getOverlays().addOverlay("o" + i, otherSpectrum, other);
        });
        assertFalse(AddOverlayCommand.hasOverlayRoom(stack));
        // With no room left, the plan command's result is null even though a path is given.
        assertNull(new StackPlanCommand(stack, List.of(sample)).execute().getResult());
    }

    @Test
    void unreadableFileIsFlaggedAndTheOthersAdded() throws Exception
    {
        TestSpectra.startFx();
        Stack stack = new Stack();
        Path bad = Files.writeString(dir.resolve("bad.cnx"), "no spectrum here");
        // Runs on its own thread because the problem dialog holds the command until it is
        // answered.
        Thread run = new Thread(new AddOverlayCommand(stack, null, 0, List.of(sample, bad, other)));
        run.start();
        boolean[] flagged = { false };
        // Polls at most 600 times, 50 ms apart, about 30 seconds in all, for the dialog with the
        // add-overlay problem title.
        for (int i = 0; i < 600 && !flagged[0]; i++)
        {
            BackgroundRunner.runAndWait(() -> flagged[0] = Window.getWindows().stream()
                    .anyMatch(w -> w.isShowing() && w instanceof javafx.stage.Stage
                            && Messages.addOverlayProblemDialogTitleText$.equals(((javafx.stage.Stage) w).getTitle())));
            Thread.sleep(50);
        }
        assertTrue(flagged[0]);
        // Pressing OK lets the command go on and add the remaining file.
        TestWindow.answerLater("OK");
        run.join(30000);
        OverlayStore store = stack.state.getOverlays();
        // Sorted so the check does not rely on id order: both readable files are added, and the
        // bad one is skipped.
        assertEquals(List.of("other", "sample"), store.getSortedIds().stream().map(store::getName).sorted().collect(Collectors.toList()));
    }
}
