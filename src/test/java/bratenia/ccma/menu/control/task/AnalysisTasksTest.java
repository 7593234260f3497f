/*
 * Tests the analysis and data menu tasks against a window opened on a simulated spectrum of
 * alanine, lactate and citrate whose stored profile holds only alanine and lactate. Each test arms
 * a dialog handler (answer or onDialog) and a file chooser (chooseNext) before window.execute runs
 * the task, then checks the written file, the session state or the alert text. answer hands back
 * the alert's content text through an AtomicReference filled on the FX thread, and fx wraps direct
 * changes in runAndWait plus waitIdle so the table and menu actions settle first.
 */
package bratenia.ccma.menu.control.task;

import static bratenia.ccma.testing.TestSpectra.compound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.display.ConcentrationUnit;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.analysis.CompoundLibrary;
import bratenia.ccma.menu.control.task.analysis.ConfidenceIntervalTask;
import bratenia.ccma.menu.control.task.analysis.MatchFactorsTask;
import bratenia.ccma.menu.control.task.compound.CalibratePhTask;
import bratenia.ccma.menu.control.task.data.ExportDataTask;
import bratenia.ccma.menu.control.task.data.ExportProfiledPackTask;
import bratenia.ccma.menu.control.task.data.ImportMetaProfileTask;
import bratenia.ccma.menu.control.task.data.ImportProfileTask;
import bratenia.ccma.menu.control.task.data.SpectralBinningTask;
import bratenia.ccma.menu.control.task.view.SetUnitsTask;
import bratenia.ccma.menu.session.SessionState;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.testing.TestSpectra;
import bratenia.ccma.testing.TestWindow;
import bratenia.utils.threads.BackgroundRunner;
import bratenia.utils.threads.Threads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalysisTasksTest
{
    @TempDir
    Path dir;
    Path file;
    TestWindow window;
    ProjectContext context;
    SessionState state;
    final Compound alanine = compound("Alanine");
    final Compound lactate = compound("Lactate");
    final Compound citrate = compound("Citrate");
    final Compound histidine = compound("Histidine");

    @BeforeEach
    void open() throws Exception
    {
        Spectrum spectrum = TestSpectra.simulate(Map.of(alanine, 0.8, lactate, 2.5, citrate, 0.3), 0.1);
        file = dir.resolve("sample.cnx");
        CnxFiles.write(file, spectrum, profile(Map.of(alanine, 0.8, lactate, 2.5)));
        window = TestWindow.open(file);
        context = window.context;
        state = context.getState();
    }

    /**
     * Compounds are added sorted by name because Map.of has no fixed order, so the profile's
     * compound order stays the same on every run.
     */
    private static IdealTransforms profile(Map<Compound, Double> concentrations)
    {
        IdealTransforms profile = new IdealTransforms();
        concentrations.keySet().stream().sorted((a, b) -> a.getName().compareTo(b.getName()))
                .forEach(c -> profile.setConcentration(c, Concentration.of(concentrations.get(c))));
        return profile;
    }

    /** Presses the button of the next alert that shows; the alert's text is handed back. */
    private static AtomicReference<String> answer(String button)
    {
        // Returns at once; the reference stays null until the alert is handled, so it is read only
        // after execute returns.
        AtomicReference<String> text = new AtomicReference<>();
        onDialog(root -> {
            // Any root that is not a DialogPane returns false, so polling goes on until an alert
            // shows.
            if (root instanceof DialogPane)
            {
                DialogPane pane = (DialogPane) root;
                for (ButtonType type : pane.getButtonTypes())
                    if (type.getText().equals(button))
                    {
                        // The content text is taken before firing, since firing closes the alert.
                        text.set(pane.getContentText());
                        ((ButtonBase) pane.lookupButton(type)).fire();
                        return true;
                    }
            }
            return false;
        });
        return text;
    }

    /**
     * Polls every 50 ms for up to 600 tries, about 30 seconds, on a daemon thread, testing the
     * root of each showing window on the FX thread until the predicate returns true.
     */
    private static void onDialog(java.util.function.Predicate<Parent> handled)
    {
        Thread t = new Thread(() -> {
            for (int i = 0; i < 600; i++)
            {
                boolean[] done = { false };
                // anyMatch stops at the first window handled, so at most one dialog is handled per
                // pass and the thread then ends.
                BackgroundRunner.runAndWait(() -> done[0] = Window.getWindows().stream().filter(Window::isShowing)
                        .anyMatch(w -> w.getScene() != null && handled.test(w.getScene().getRoot())));
                if (done[0])
                    return;
                Threads.sleep(50);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * runAndWait applies the change on the FX thread; waitIdle then lets the updates it sets off
     * finish before the test goes on.
     */
    private void fx(Runnable work)
    {
        BackgroundRunner.runAndWait(work);
        window.waitIdle();
    }

    @Test
    void spectralBinningLeavesOutExcludedRegionsAndNeedsAWidth() throws Exception
    {
        // Marks 1.2-1.5 ppm as excluded in the spectrum's metadata, so binning must leave it out.
        fx(() -> state.getSpectrum().setMetadata(Spectrum.EXCLUDED_REGIONS, "1.2-1.5"));
        boolean[] refused = new boolean[2];
        // The handler checks that OK is disabled for an empty and for a non-numeric width, then
        // enters 0.25 and confirms.
        onDialog(root -> {
            var field = (javafx.scene.control.TextField) root.lookup(".text-field");
            var ok = root.lookupAll(".button").stream().filter(b -> "OK".equals(((ButtonBase) b).getText())).findFirst();
            if (field == null || ok.isEmpty())
                return false;
            field.setText("");
            refused[0] = ok.get().isDisabled();
            field.setText("wide");
            refused[1] = ok.get().isDisabled();
            field.setText("0.25");
            ((ButtonBase) ok.get()).fire();
            return true;
        });
        Path csv = dir.resolve("bins.csv");
        window.chooseNext(csv);
        window.execute(new SpectralBinningTask(context));
        assertTrue(refused[0] && refused[1]);

        List<String> lines = Files.readAllLines(csv);
        assertEquals("From (ppm),To (ppm),Integral", lines.get(0));
        // 42 bins of 0.25 ppm; 5.00-4.75 (fit preference 4.6-5.0) and 1.50-1.25 (the spectrum's) are wholly excluded
        assertEquals(41, lines.size());
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("5.0000,4.7500") || l.startsWith("1.5000,1.2500")));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("4.7500,4.5000")));
        Spectrum s = state.getSpectrum();
        // Step is the ppm spacing between points; the expected integral sums intensity × step over
        // points outside both excluded ranges, and the bins' total must match within a relative
        // 1e-4.
        double step = (s.getStartPpm() - s.getEndPpm()) / (s.getPointCount() - 1);
        double[] ppm = s.getPoints();
        double expected = 0.0;
        for (int p = 0; p < ppm.length; p++)
            if (!(ppm[p] >= 1.2 && ppm[p] <= 1.5) && !(ppm[p] >= 4.6 && ppm[p] <= 5.0))
                expected += s.getIntensities()[p] * step;
        double total = lines.stream().skip(1).mapToDouble(l -> Double.parseDouble(l.split(",")[2])).sum();
        assertEquals(expected, total, Math.abs(expected) * 1e-4);
    }

    @Test
    void exportsConcentrationsAsCsvAndForStatistics() throws Exception
    {
        fx(() -> {
            // Starring alanine makes its exported Flags cell hold a star.
            state.getTransforms().getStatus(alanine).setStarred(true);
            state.profileChanged(true);
        });
        Path csv = dir.resolve("data.csv");
        window.chooseNext(csv);
        // With false the export is a CSV of one row per compound in mM; with true it is
        // tab-separated, one row per spectrum and one column per compound, in the current units,
        // so 0.8 mM reads 800.0000.
        window.execute(new ExportDataTask(context, false));
        assertEquals(List.of("Compound,Concentration (mM),Flags", "Alanine,0.8000,\u2605", "Lactate,2.5000,"), Files.readAllLines(csv));

        window.execute(new SetUnitsTask(context, ConcentrationUnit.MICROMOL_PER_LITRE));
        Path tsv = dir.resolve("data.txt");
        window.chooseNext(tsv);
        window.execute(new ExportDataTask(context, true));
        assertEquals(List.of("Spectrum\tAlanine\tLactate", "sample.cnx\t800.0000\t2500.0000"), Files.readAllLines(tsv));
    }

    @Test
    void importProfileReplacesUndoablyAndRefusesAFileWithoutOne() throws Exception
    {
        Path other = dir.resolve("other.cnx");
        IdealTransforms imported = profile(Map.of(citrate, 0.3));
        imported.getStatus(citrate).setPinned(true);
        // The imported profile holds only a pinned citrate; importing replaces the whole profile,
        // marks the session dirty, and undo restores alanine and lactate.
        CnxFiles.write(other, state.getSpectrum(), imported);
        window.chooseNext(other);
        window.execute(new ImportProfileTask(context));
        assertEquals(imported, state.getTransforms());
        assertTrue(state.isDirty());
        fx(context::undo);
        assertEquals(Set.of(alanine, lactate), state.getTransforms().getCompounds());

        Path bare = dir.resolve("bare.cnx");
        // A file written with a null profile makes the import show an alert and leaves the current
        // profile as it was.
        CnxFiles.write(bare, state.getSpectrum(), null);
        AtomicReference<String> alert = answer("OK");
        window.chooseNext(bare);
        window.execute(new ImportProfileTask(context));
        assertTrue(alert.get().contains("holds no profile"));
        assertEquals(Set.of(alanine, lactate), state.getTransforms().getCompounds());
    }

    @Test
    void importMetaProfileKeepsTheProfiledCompounds() throws Exception
    {
        Path meta = dir.resolve("meta.cnx");
        // The meta profile gives alanine 5.0 and adds citrate; the import keeps alanine at its
        // profiled 0.8, appends citrate at 0.3, and undo removes citrate again.
        CnxFiles.write(meta, state.getSpectrum(), profile(Map.of(alanine, 5.0, citrate, 0.3)));
        window.chooseNext(meta);
        window.execute(ImportMetaProfileTask.create(context, null));
        IdealTransforms t = state.getTransforms();
        assertEquals(List.of(alanine, lactate, citrate), List.copyOf(t.getCompounds()));
        assertEquals(0.8, t.getConcentration(alanine).getValue());
        assertEquals(0.3, t.getConcentration(citrate).getValue());
        assertTrue(context.getTable().getItems().contains(citrate));
        fx(context::undo);
        assertFalse(state.getTransforms().contains(citrate));
    }

    @Test
    void exportsTheProfiledCompoundsAsALibraryAtTheirFittedShifts() throws Exception
    {
        fx(() -> {
            // The two shifts move alanine's centres, so the exported library holds 1.476 and
            // 3.751, with +0.01 and -0.02 already applied.
            state.getTransforms().setShifts(alanine, new double[] { 0.01, -0.02 });
            state.profileChanged(true);
        });
        Path pack = dir.resolve("pack.txt");
        window.chooseNext(pack);
        window.execute(new ExportProfiledPackTask(context));
        CompoundLibrary library;
        try (var in = Files.newBufferedReader(pack))
        {
            library = CompoundLibrary.read(in);
        }
        assertEquals(List.of(alanine, lactate), List.of(library.getCompounds()));
        assertEquals(1.476, library.getModel(alanine).getCentre(0, false), 1e-9);
        assertEquals(3.751, library.getModel(alanine).getCentre(1, false), 1e-9);
        assertEquals(4.099, library.getModel(lactate).getCentre(1, false), 1e-9);
        assertEquals(89.09, library.getMolarMasses().get(alanine));
    }

    @Test
    void proposesThePhFromHistidineAndSaysSoWithoutIt()
    {
        // With no histidine in the profile the task only alerts, and the pH metadata stays unset.
        AtomicReference<String> none = answer("OK");
        window.execute(new CalibratePhTask(context));
        assertTrue(none.get().contains("no pH-sensitive compound"));
        assertNull(state.getSpectrum().getMetadata(Spectrum.PH));

        // Henderson-Hasselbalch at pH 6.5: (8.70 + 7.74 r) / (1 + r) with r = 10^(6.5 - 6.05)
        double r = Math.pow(10, 0.45);
        // With r ≈ 2.818 the formula gives (8.70 + 21.81) / 3.818 ≈ 7.991 ppm; the shift is that
        // position's offset from 7.837, applied to histidine's fifth peak.
        double shift = (8.70 + 7.74 * r) / (1 + r) - 7.837;
        fx(() -> {
            state.getTransforms().setShifts(histidine, new double[] { 0, 0, 0, 0, shift });
            state.profileChanged(false);
        });
        AtomicReference<String> proposal = answer("Set pH");
        window.execute(new CalibratePhTask(context));
        assertTrue(proposal.get().contains("Histidine at 7.991 ppm: pH 6.50"));
        assertEquals("6.50", state.getSpectrum().getMetadata(Spectrum.PH));
        assertTrue(state.isDirty());
    }

    @Test
    void confidenceIntervalsOfTheSelectedFittedCompounds()
    {
        // With nothing selected the task asks for a selection; after Select All each compound's
        // line must carry a half-width between 0 and 0.01 mM.
        AtomicReference<String> none = answer("OK");
        window.execute(new ConfidenceIntervalTask(context));
        assertTrue(none.get().startsWith("Select one or more fitted compounds"));

        window.execute(new SelectAllTask(context));
        AtomicReference<String> shown = answer("OK");
        window.execute(new ConfidenceIntervalTask(context));
        for (String name : List.of("Alanine", "Lactate"))
        {
            Matcher m = Pattern.compile(name + ": ([0-9.]+) \u00b1 ([0-9.]+) mM").matcher(shown.get());
            assertTrue(m.find(), shown.get());
            double half = Double.parseDouble(m.group(2));
            assertTrue(half > 0 && half < 0.01, shown.get());
        }
    }

    @Test
    void matchFactorsShowWhatTheResidualStillHoldsOfEachCompound()
    {
        AtomicReference<String> none = answer("OK");
        window.execute(new MatchFactorsTask(context));
        assertTrue(none.get().startsWith("Select one or more compounds"));

        fx(() -> {
            // A new IdealTransforms is built from the current one with alanine lowered from 0.8 to
            // 0.4 and is handed over whole through setTransforms.
            IdealTransforms underFitted = new IdealTransforms(state.getTransforms());
            underFitted.setConcentration(alanine, Concentration.of(0.4));
            state.setTransforms(underFitted);
        });
        window.execute(new SelectAllTask(context));
        AtomicReference<String> shown = answer("OK");
        window.execute(new MatchFactorsTask(context));
        // Alanine's line carries two percentages and both are checked; only lactate's first one is
        // read.
        Matcher under = Pattern.compile("Alanine: ([0-9.]+) %, ([0-9.]+) %").matcher(shown.get());
        Matcher fitted = Pattern.compile("Lactate: ([0-9.]+) %").matcher(shown.get());
        assertTrue(under.find() && fitted.find(), shown.get());
        // half of alanine is left in the residual (beside the unprofiled citrate within its band); lactate's is fitted away
        assertTrue(Double.parseDouble(under.group(1)) > 50 && Double.parseDouble(under.group(2)) > 30, shown.get());
        assertTrue(Double.parseDouble(fitted.group(1)) < 10, shown.get());
    }

    @Test
    void sendsToTheProcessorOnlyWhileItRuns() throws Exception
    {
        // Send stays disabled until Processor runs; the finally block stops it so that state does
        // not carry into other tests.
        assertFalse(context.getMenuActions().sendToProcessorAction.isEnabled());
        fx(Processor::start);
        try
        {
            assertTrue(context.getMenuActions().sendToProcessorAction.isEnabled());
            AtomicReference<String> sent = answer("OK");
            window.execute(new SendToProcessorTask(context));
            // The greedy pattern takes the path from the last parenthesised part of an alert text
            // that ends in ")." and drops the rest.
            Path kept = Path.of(sent.get().replaceAll(".*\\((.*)\\)\\.$", "$1"));
            assertTrue(kept.getParent().endsWith("processor-inbox"));
            // The file sent holds data of the same length as the open spectrum and transforms
            // equal to the session's.
            assertEquals(state.getSpectrum().toExperiment().getData().length, CnxFiles.readExperiment(kept).getData().length);
            assertEquals(state.getTransforms(), CnxFiles.readTransforms(kept));
        }
        finally
        {
            fx(Processor::stop);
        }
        assertFalse(context.getMenuActions().sendToProcessorAction.isEnabled());
    }
}
