/*
 * Each test writes a simulated spectrum and a starting profile to a uniquely named .cnx file in
 * the temporary folder, opens a TestWindow on it, fires fitting actions from MenuActions and reads
 * the concentrations back from the session profile. Message boxes and dialogs that the actions
 * open are answered by answer and later, which start a polling daemon thread and must therefore be
 * called before the action is fired; TestWindow.answerLater plays the same part for the fit
 * dialog's OK. Fitted values are checked to within 3% of the simulated concentrations unless
 * stated otherwise.
 */
package bratenia.ccma.menu;

import static bratenia.ccma.testing.TestSpectra.compound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.data.library.LibraryDatabase;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.peaks.refs.Peak;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.ui.command.action.Action;
import bratenia.ccma.core.ui.controls.fields.RegionListField;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.fit.linear.FitSettings;
import bratenia.ccma.fit.linear.FittingTask;
import bratenia.ccma.menu.session.SessionState;
import bratenia.ccma.testing.TestSpectra;
import bratenia.ccma.testing.TestWindow;
import bratenia.utils.threads.BackgroundRunner;
import bratenia.utils.threads.Threads;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fitting from the menus, on windows opened from .cnx files made from library compounds. */
class FittingMenuTest
{
    @TempDir
    Path dir;
    final Compound alanine = compound("Alanine");
    final Compound lactate = compound("Lactate");
    final Compound citrate = compound("Citrate");

    private TestWindow open(Spectrum spectrum, IdealTransforms profile) throws Exception
    {
        // A random name lets one test open several windows in the same folder without overwriting
        // a file.
        Path file = dir.resolve(UUID.randomUUID() + ".cnx");
        CnxFiles.write(file, spectrum, profile);
        return TestWindow.open(file);
    }

    private static IdealTransforms profile(Map<Compound, Double> concentrations)
    {
        IdealTransforms profile = new IdealTransforms();
        // The profile holds only concentrations, with no shifts or other changes.
        concentrations.forEach((c, v) -> profile.setConcentration(c, Concentration.of(v)));
        return profile;
    }

    private static double conc(TestWindow window, Compound c)
    {
        // Reads the session's current profile, so the value reflects every fit, undo and redo so
        // far.
        return window.context.getState().getTransforms().getConcentration(c).getValue();
    }

    private static void select(TestWindow window, Compound... compounds)
    {
        BackgroundRunner.runAndWait(() -> {
            window.context.getTable().getSelectionModel().clearSelection();
            for (Compound c : compounds)
                window.context.getTable().getSelectionModel().select(c);
        });
        window.waitIdle();
    }

    private static void fire(TestWindow window, Action action)
    {
        // The action's text is the failure message, naming the action that was not enabled.
        assertTrue(action.isEnabled(), action.getText());
        BackgroundRunner.runAndWait(action::fire);
        window.waitIdle();
    }

    /** Once a showing window holds a node of the type, runs the step on it (FX thread). */
    private static void later(Class<? extends Node> type, java.util.function.Consumer<Node> step)
    {
        // Polls up to 600 times, 50 ms apart, for a showing window holding a node of the type, and
        // runs the step on the first match only.
        Thread t = new Thread(() -> {
            for (int i = 0; i < 600; i++)
            {
                boolean[] done = { false };
                // runAndWait runs the search and the step on the FX thread and blocks this polling
                // thread until they finish.
                BackgroundRunner.runAndWait(() -> Window.getWindows().stream().filter(Window::isShowing)
                        .flatMap(w -> w.getScene().getRoot().lookupAll("*").stream()).filter(type::isInstance).findFirst()
                        .ifPresent(n -> {
                            step.accept(n);
                            done[0] = true;
                        }));
                if (done[0])
                    return;
                Threads.sleep(50);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Answers the next message box with the button; the box's text is returned once answered. */
    private static AtomicReference<String> answer(String button)
    {
        // An AtomicReference carries the text from the FX thread to the test thread; it stays null
        // until a box has been answered.
        AtomicReference<String> text = new AtomicReference<>();
        later(DialogPane.class, n -> {
            DialogPane pane = (DialogPane) n;
            // The content text is read before the button is pressed, while the box is still open.
            text.set(pane.getContentText());
            // If no button has that text, the box is left open and nothing is pressed.
            pane.getButtonTypes().stream().filter(b -> b.getText().equals(button)).findFirst()
                    .ifPresent(b -> ((Button) pane.lookupButton(b)).fire());
        });
        return text;
    }

    @Test
    void fitConcentrationsWithAndWithoutTheDialogAndUndo() throws Exception
    {
        Spectrum spectrum = TestSpectra.simulate(Map.of(alanine, 0.8, lactate, 2.5, citrate, 0.3), 0.1);
        // The starting concentrations 0.5, 1.0 and 0.1 are well away from the simulated 0.8, 2.5
        // and 0.3, so a passing check shows the fit moved them.
        TestWindow window = open(spectrum, profile(Map.of(alanine, 0.5, lactate, 1.0, citrate, 0.1)));
        MenuActions actions = window.context.getMenuActions();

        // Accepts the fit dialog that this action opens.
        TestWindow.answerLater("OK");
        fire(window, actions.fitConcentrationsAction);
        assertEquals(0.8, conc(window, alanine), 0.03 * 0.8);
        assertEquals(2.5, conc(window, lactate), 0.03 * 2.5);
        assertEquals(0.3, conc(window, citrate), 0.03 * 0.3);
        // A successful fit marks the session as changed and flags the concentration as fitted.
        assertTrue(window.context.getState().isDirty());
        assertTrue(window.context.getState().getTransforms().getConcentration(alanine).isFitted());

        // One undo returns the whole fit, so alanine is back at its starting 0.5.
        window.context.undo();
        window.waitIdle();
        assertEquals(0.5, conc(window, alanine));

        select(window, lactate);
        // The action without the dialog fits only the selected lactate, so alanine stays at the
        // 0.5 restored by undo.
        fire(window, actions.fitConcentrationsNoGuiAction);
        assertEquals(2.5, conc(window, lactate), 0.03 * 2.5);
        assertEquals(0.5, conc(window, alanine));

        // nothing profiled or selected: the dialog's choice, the listed compounds, is fitted
        window = open(spectrum, profile(Map.of()));
        // Listing compounds first puts them in the table, which the dialog then offers for
        // fitting.
        fire(window, window.context.getMenuActions().listCompoundsAction);
        TestWindow.answerLater("OK");
        fire(window, window.context.getMenuActions().fitConcentrationsAction);
        assertEquals(0.8, conc(window, alanine), 0.03 * 0.8);
    }

    @Test
    void fitErrorsShowTheirMessageAndLeaveTheProfile() throws Exception
    {
        Spectrum spectrum = TestSpectra.simulate(Map.of(alanine, 0.8, lactate, 2.5), 0.1);
        // The inclusion region 9.0-9.5 covers none of the compounds' peaks, so each fit below
        // fails.
        spectrum.setMetadata(Spectrum.INCLUSION_REGION, "9.0-9.5");
        TestWindow window = open(spectrum, profile(Map.of(alanine, 0.5, lactate, 1.0)));
        MenuActions actions = window.context.getMenuActions();

        select(window, alanine);
        AtomicReference<String> text = answer("OK");
        fire(window, actions.fitConcentrationsNoGuiAction);
        assertEquals("The selected region does not contain the selected compound", text.get());

        select(window);
        boolean[] okWithBadList = { true };
        // In the fit dialog, the incomplete list "9.3-" must disable OK; a full list is then
        // entered and confirmed.
        later(RegionListField.class, n -> {
            RegionListField included = (RegionListField) n;
            Button ok = (Button) n.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> "OK".equals(((Button) b).getText())).findFirst().get();
            included.setText("9.0-9.2, 9.3-");
            okWithBadList[0] = !ok.isDisabled();
            included.setText("9.0-9.2, 9.3-9.5");
            ok.fire();
        });
        text = answer("OK");
        fire(window, actions.fitConcentrationsAction);
        assertFalse(okWithBadList[0]);
        assertEquals("The selected regions do not contain any of the selected compounds", text.get());
        // A failed fit leaves the concentration at its start and the session unchanged.
        assertEquals(0.5, conc(window, alanine));
        assertFalse(window.context.getState().isDirty());
    }

    @Test
    void precheckCancelsOrAsksForCompoundsWithoutAModel() throws Exception
    {
        // A compound made with a random id has no model in the library.
        Compound unknown = new Compound(UUID.randomUUID(), 1L, "Unknown");
        Spectrum spectrum = TestSpectra.simulate(Map.of(alanine, 0.8), 0.1);
        TestWindow window = open(spectrum, profile(Map.of(alanine, 0.5, unknown, 1.0)));
        MenuActions actions = window.context.getMenuActions();

        select(window, unknown);
        AtomicReference<String> text = answer("OK");
        fire(window, actions.fitConcentrationsNoGuiAction);
        // With only the unknown compound selected, nothing is left to fit and the box says so.
        assertTrue(text.get().contains("Nothing can be fitted"), text.get());

        select(window);
        // With nothing selected, the check names the unknown compound and asks; Cancel stops the
        // fit, so alanine stays at 0.5.
        text = answer("Cancel");
        fire(window, actions.fitConcentrationsNoGuiAction);
        assertTrue(text.get().contains("Unknown"), text.get());
        assertEquals(0.5, conc(window, alanine));

        select(window);
        // "Fit the Others" fits alanine and leaves the unknown compound's 1.0 untouched.
        answer("Fit the Others");
        fire(window, actions.fitConcentrationsNoGuiAction);
        assertEquals(0.8, conc(window, alanine), 0.03 * 0.8);
        assertEquals(1.0, conc(window, unknown));
    }

    @Test
    void autofitFindsAShiftWithinItsWindowAndBeyondWhenNotEnforced() throws Exception
    {
        Spectrum spectrum = TestSpectra.simulate(Map.of(lactate, 2.5), 0.1);
        IdealTransforms truth = profile(Map.of(alanine, 0.8));
        truth.setShifts(alanine, new double[] { 0.01, 0.04 });
        // Alanine's library model, set to 0.8 with shifts 0.01 and 0.04, is added point by point
        // into the lactate spectrum, so the true shifts are known.
        PeakModel model = new PeakModel(LibraryDatabase.getLibrary().getModel(alanine));
        model.setSpectrum(spectrum);
        model.setTransforms(truth);
        double[] data = spectrum.getIntensities();
        for (int p = 0; p < data.length; p++)
            data[p] += model.valueAt(p);
        // Alanine starts at zero and lactate exactly at its simulated 2.5.
        TestWindow window = open(spectrum, profile(Map.of(alanine, 0.0, lactate, 2.5)));
        SessionState state = window.context.getState();

        select(window, alanine);
        fire(window, window.context.getMenuActions().autofitMenuAction);
        double[] shifts = state.getTransforms().getShifts(alanine);
        // The first shift is found within 0.001; the second, truly 0.04, is held to at most 0.03
        // while shift windows are enforced.
        assertEquals(0.01, shifts[0], 0.001);
        assertTrue(Math.abs(shifts[1]) <= 0.03 + 1e-9, "within its window: " + shifts[1]);

        // With enforcement turned off, a second autofit reaches the true 0.04 shift.
        BackgroundRunner.runAndWait(() -> state.setXformWindowsEnforced(false));
        fire(window, window.context.getMenuActions().autofitMenuAction);
        assertEquals(0.04, state.getTransforms().getShifts(alanine)[1], 0.001);
        assertEquals(0.8, conc(window, alanine), 0.03 * 0.8);
        // Autofit on the selected alanine leaves lactate's concentration exactly as it was.
        assertEquals(2.5, conc(window, lactate));

        window.context.undo();
        window.waitIdle();
        // Undo goes back to the result of the first autofit, the shift held inside its window.
        assertEquals(shifts[1], state.getTransforms().getShifts(alanine)[1]);
    }

    @Test
    void snapMeetsTheLineItNamesAndFirstSecondPeakSnapOneCluster() throws Exception
    {
        Compound creatine = compound("Creatine");
        Compound creatinine = compound("Creatinine");
        Spectrum spectrum = TestSpectra.simulate(Map.of(creatine, 1.0, creatinine, 0.5), 0.1);
        TestWindow window = open(spectrum, profile(Map.of(creatine, 0.2, creatinine, 0.2)));
        SessionState state = window.context.getState();
        MenuActions actions = window.context.getMenuActions();
        // tallest lines: the three-proton singlets, first clusters
        int[] top = { (int) Math.round(spectrum.ppmToPoint(3.027)), (int) Math.round(spectrum.ppmToPoint(3.031)) };
        Compound[] both = { creatine, creatinine };
        // unit[i][j] is compound j's model value at point i divided by the starting 0.2, that is
        // its height per unit of concentration.
        double[][] unit = new double[2][2];
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++)
                unit[i][j] = state.getLibrary().getModel(both[j]).valueAt(top[i]) / 0.2;

        select(window, both);
        // Snapping on the sum line makes the sum line equal the data at both top points.
        fire(window, actions.snapOnSumLineAction);
        for (int p : top)
            assertEquals(spectrum.getIntensities()[p], state.getSumLine().getValues()[p], 1e-6);

        window.context.undo();
        window.waitIdle();
        // Snapping on the subtraction line sets each compound so its own height matches the data
        // less the other compound at its starting 0.2; for creatine at top[0], conc × unit[0][0] =
        // data − unit[0][1] × 0.2.
        fire(window, actions.snapOnSubtractionLineAction);
        for (int i = 0; i < 2; i++)
            assertEquals(spectrum.getIntensities()[top[i]] - unit[i][1 - i] * 0.2, conc(window, both[i]) * unit[i][i], 1e-6);

        select(window, creatine);
        // The second-peak action selects creatine's peak 1 only, and the fit without the dialog
        // then works from that peak.
        fire(window, actions.secondPeakAction);
        assertEquals(Set.of(new Peak(creatine, 1)), state.getSelectedPeaks());
        fire(window, actions.fitConcentrationsNoGuiAction);
        assertEquals(1.0, conc(window, creatine), 0.05);
    }

    @Test
    void regenerateSumLineAndPublicFitCalls() throws Exception
    {
        Spectrum spectrum = TestSpectra.simulate(Map.of(alanine, 0.8), 0.1);
        TestWindow window = open(spectrum, profile(Map.of(alanine, 0.5)));
        SessionState state = window.context.getState();
        // 3.6 Hz at 600 MHz is 0.006 ppm, so the point looked up is at 1.472 ppm.
        int top = (int) Math.round(spectrum.ppmToPoint(1.466 + 3.6 / 600));

        // The concentration is set straight on the profile, bypassing any action, so the sum line
        // only reflects it after regenerating.
        state.getTransforms().setConcentration(alanine, Concentration.of(0.8));
        fire(window, window.context.getMenuActions().regenerateSumLineAction);
        assertEquals(spectrum.getIntensities()[top], state.getSumLine().getValues()[top], 1.0);

        IdealTransforms transforms = profile(Map.of(alanine, 0.0));
        // The public fit call writes its result straight into the given transforms, which start
        // alanine at zero.
        FittingTask.fitConcentrations(Set.of(alanine), spectrum, null, transforms, FitSettings.fromProfile(spectrum));
        assertEquals(0.8, transforms.getConcentration(alanine).getValue(), 0.03 * 0.8);

        PeakModel model = new PeakModel(state.getLibrary().getModel(alanine));
        // Peak 0 of alanine is fittable with no shift; after a 0.02 ppm shift the same peak is no
        // longer fittable.
        assertTrue(FittingTask.isFittable(model, transforms, new Peak(alanine, 0), spectrum));
        transforms.setShifts(alanine, new double[] { 0.02, 0.0 });
        model.setTransforms(transforms);
        assertFalse(FittingTask.isFittable(model, transforms, new Peak(alanine, 0), spectrum));
    }
}
