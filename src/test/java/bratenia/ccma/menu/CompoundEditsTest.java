/*
 * Each test writes a simulated alanine and lactate spectrum with a hand-made profile to a .cnx
 * file in a fresh temporary folder, opens a TestWindow on it, and drives the compound edits
 * through MenuActions. select sets the table selection on the FX thread and waits for the window
 * to settle; fire checks the action is enabled, runs it, keeps the resulting sum line, and checks
 * that undo and redo restore each profile. Dialogs an action opens are answered by inDialog, which
 * must be called before fire, since its polling thread has to be running when the dialog appears.
 */
package bratenia.ccma.menu;

import static bratenia.ccma.testing.TestSpectra.compound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.app.jobs.compound.ListCompoundsJob;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.ui.command.action.Action;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.menu.control.task.JobRunner;
import bratenia.ccma.menu.session.SessionState;
import bratenia.ccma.testing.TestSpectra;
import bratenia.ccma.testing.TestWindow;
import bratenia.utils.threads.BackgroundRunner;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The compound menu's edits through their menu actions, with undo and redo, and when they are offered. */
class CompoundEditsTest
{
    /**
     * JUnit creates a new temporary folder for each test, so every test opens its own file.
     */
    @TempDir
    Path dir;
    final Compound alanine = compound("Alanine");
    final Compound lactate = compound("Lactate");
    TestWindow window;
    SessionState state;
    MenuActions actions;
    /**
     * Set by fire right after the action runs and before undo and redo, so a test can read the sum
     * line the edit produced.
     */
    double[] sumLine;

    @BeforeEach
    void open() throws Exception
    {
        IdealTransforms profile = new IdealTransforms();
        // The profile's concentrations, 0.7 and 2.4, differ from the simulated 0.8 and 2.5, so the
        // fitting and maximum actions have something to change.
        profile.setConcentration(alanine, Concentration.of(0.7));
        profile.setConcentration(lactate, Concentration.of(2.4));
        // Lactate's first shift of 0.002 is what clearConcentrationsThenTransforms later expects
        // to survive clearing the concentrations.
        profile.setShifts(lactate, new double[] { 0.002, 0.0 });
        Path file = dir.resolve("sample.cnx");
        CnxFiles.write(file, TestSpectra.simulate(Map.of(alanine, 0.8, lactate, 2.5), 0.1), profile);
        window = TestWindow.open(file);
        state = window.context.getState();
        actions = window.context.getMenuActions();
    }

    private void select(Compound... compounds)
    {
        // The selection is cleared first so the given compounds end up as the whole selection, not
        // added to an earlier one.
        BackgroundRunner.runAndWait(() -> {
            window.context.getTable().getSelectionModel().clearSelection();
            Arrays.stream(compounds).forEach(window.context.getTable().getSelectionModel()::select);
        });
        // Waiting for idle lets the work started by the selection change finish before a test
        // reads which actions are enabled.
        window.waitIdle();
    }

    /** Fires the enabled action, then checks that undo and redo put each profile back exactly. */
    private IdealTransforms fire(Action action)
    {
        assertTrue(action.isEnabled());
        // Copies are taken before and after, so later edits to the session's profile cannot change
        // the snapshots being compared.
        IdealTransforms before = new IdealTransforms(state.getTransforms());
        BackgroundRunner.runAndWait(action::fire);
        window.waitIdle();
        IdealTransforms after = new IdealTransforms(state.getTransforms());
        sumLine = state.getSumLine().getValues();
        // The action must change the profile; otherwise the undo and redo checks below would pass
        // without testing anything.
        assertNotEquals(before, after);
        BackgroundRunner.runAndWait(window.context::undo);
        // Undo must give back exactly the profile from before the action, and redo exactly the one
        // after it; the session's profile after redo is what the caller gets.
        assertEquals(before, state.getTransforms());
        BackgroundRunner.runAndWait(window.context::redo);
        window.waitIdle();
        assertEquals(after, state.getTransforms());
        return state.getTransforms();
    }

    /** Edits the first control of the type in the next dialog, from another thread. */
    private static <T extends Node> void inDialog(Class<T> type, Consumer<T> edit)
    {
        // Polls up to 600 times, 50 ms apart (about 30 seconds), for a showing window that holds a
        // node of the type, and edits only the first one found.
        Thread t = new Thread(() -> {
            for (int i = 0; i < 600; i++)
            {
                // A one-element array lets the lambda run on the FX thread report back to this
                // loop whether it found the node.
                boolean[] done = { false };
                BackgroundRunner.runAndWait(() -> Window.getWindows().stream().filter(Window::isShowing)
                        .flatMap(w -> w.getScene().getRoot().lookupAll("*").stream()).filter(type::isInstance).findFirst()
                        .ifPresent(n -> {
                            edit.accept(type.cast(n));
                            done[0] = true;
                        }));
                if (done[0])
                    return;
                bratenia.utils.threads.Threads.sleep(50);
            }
        });
        // A daemon thread does not keep the JVM running if no dialog ever appears.
        t.setDaemon(true);
        t.start();
    }

    private static Button ok(Node inDialog)
    {
        // Looks up the OK button by its text in the same scene as the edited control, which is the
        // dialog's scene.
        return (Button) inDialog.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> "OK".equals(((Button) b).getText())).findFirst().get();
    }

    @Test
    void starPinAndColourFollowTheSelection()
    {
        // With nothing selected, starring is not offered.
        assertFalse(actions.addStarAction.isEnabled());
        select(alanine);
        // Alanine has no star, pin or custom colour yet, so the actions that remove them are off.
        assertFalse(actions.unstarAction.isEnabled());
        assertFalse(actions.unpinAction.isEnabled());
        assertFalse(actions.clearCustomColorAction.isEnabled());

        assertTrue(fire(actions.addStarAction).getStatus(alanine).isStarred());
        // Once every selected compound is starred, adding a star is off; adding unstarred lactate
        // to the selection turns it back on.
        assertFalse(actions.addStarAction.isEnabled());
        select(alanine, lactate);
        assertTrue(actions.addStarAction.isEnabled());
        assertTrue(fire(actions.addPinAction).getStatus(lactate).isPinned());
        assertFalse(actions.addPinAction.isEnabled());

        // The colour answer is set up before the action is fired, because the picker only appears
        // while the action runs.
        inDialog(ColorPicker.class, picker -> {
            picker.setValue(Color.RED);
            ok(picker).fire();
        });
        IdealTransforms t = fire(actions.chooseColorAction);
        assertEquals(Color.RED, t.getColor(lactate).getColor());
        // The chosen colour applies to each selected compound, so alanine also shows red though
        // only lactate's colour is checked directly.
        assertEquals(Color.RED, state.getColorRegistry().getDisplayColor(alanine, t));
        assertTrue(actions.clearCustomColorAction.isEnabled());
        inDialog(ColorPicker.class, picker -> {
            picker.setValue(Color.BLUE);
            ok(picker).fire();
        });
        // Assign sets the picked colour on every selected compound, here both alanine and lactate.
        t = fire(actions.adjustColorsAssignAction);
        assertEquals(Color.BLUE, t.getColor(alanine).getColor());
        assertEquals(Color.BLUE, t.getColor(lactate).getColor());

        select(lactate);
        assertFalse(fire(actions.clearCustomColorAction).getStatus(lactate).hasCustomColor());
        assertFalse(actions.clearCustomColorAction.isEnabled());
        assertFalse(fire(actions.unpinAction).getStatus(lactate).isPinned());
        // Lactate was never starred, so with only lactate selected unstarring is not offered.
        assertFalse(actions.unstarAction.isEnabled());
        select(alanine);
        assertFalse(fire(actions.unstarAction).getStatus(alanine).isStarred());

        // Listing compounds makes citrate selectable in the table without adding it to the
        // profile, which still counts two compounds until the star edit adds citrate as a third.
        window.execute(new JobRunner(window.context, new ListCompoundsJob(window.context)));
        Compound citrate = compound("Citrate");
        select(citrate);
        assertEquals(2, state.getTransforms().getCount());
        assertTrue(fire(actions.addStarAction).getStatus(citrate).isStarred());
        assertEquals(3, state.getTransforms().getCount());
    }

    @Test
    void scaleRefusesFactorsOutOfRange()
    {
        select(alanine, lactate);
        double sumBefore = state.getSumLine().getValues()[peak()];
        List<Boolean> okDisabled = new java.util.ArrayList<>();
        inDialog(TextField.class, field -> {
            Button ok = ok(field);
            // The OK button must be disabled for an empty field, the out-of-range factor 20 and
            // the non-number "abc", and enabled for 2, which is then confirmed.
            for (String text : List.of("", "20", "abc", "2"))
            {
                field.setText(text);
                okDisabled.add(ok.isDisabled());
            }
            ok.fire();
        });
        IdealTransforms t = fire(actions.scaleConcentrationAction);
        assertEquals(List.of(true, true, true, false), okDisabled);
        // Each selected concentration is multiplied by 2: 0.7 becomes 1.4 and 2.4 becomes 4.8.
        assertEquals(1.4, t.getConcentration(alanine).getValue(), 1e-12);
        assertEquals(4.8, t.getConcentration(lactate).getValue(), 1e-12);
        // At alanine's doublet only alanine adds to the sum line, so doubling alanine doubles the
        // sum line there.
        assertEquals(2 * sumBefore, sumLine[peak()], 1e-6 * sumBefore);
    }

    /** The point of alanine's doublet, where the sum line is alanine alone. */
    private int peak()
    {
        // Rounds the fractional point for 1.47 ppm to the nearest whole point.
        return (int) Math.round(state.getSpectrum().ppmToPoint(1.47));
    }

    @Test
    void clearFitResetAndMaximum()
    {
        select(alanine);
        // Starting from 0.7, the maximum action brings alanine within 0.05 of its simulated 0.8.
        assertEquals(0.8, fire(actions.adjustConcMaximumAction).getConcentration(alanine).getValue(), 0.05);

        select(lactate);
        assertTrue(fire(actions.addStarAction).getStatus(lactate).isStarred());
        // Clearing the fit unassigns lactate and zeroes its shift but keeps its star, and
        // afterwards clearing and scaling are no longer offered for it.
        IdealTransforms t = fire(actions.clearFitAction);
        assertFalse(t.isAssigned(lactate));
        assertEquals(0.0, t.getShift(lactate, 0));
        assertFalse(actions.clearFitAction.isEnabled());
        assertFalse(actions.scaleConcentrationAction.isEnabled());
        assertTrue(t.getStatus(lactate).isStarred());

        // Reset leaves lactate with no changes at all, so reset is then no longer offered.
        assertFalse(fire(actions.resetCompoundAction).hasChanges(lactate));
        assertFalse(actions.resetCompoundAction.isEnabled());
    }

    @Test
    void clearConcentrationsThenTransforms()
    {
        // Clearing concentrations zeroes them but keeps lactate's 0.002 shift; clearing the
        // transforms then empties both the profile and the table.
        IdealTransforms t = fire(actions.clearConcentrationsAction);
        assertEquals(0.0, t.getConcentration(alanine).getValue());
        assertEquals(0.002, t.getShift(lactate, 0));
        assertEquals(0, fire(actions.clearTransformsAction).getCount());
        assertTrue(window.context.getTable().getItems().isEmpty());
    }
}
