/*
 * Drives the main window end to end through TestWindow: each test opens the spectrum file written
 * by writeSample, runs menu tasks with window.execute, and checks the session state, the compound
 * table and which menu actions are enabled. Dialogs are answered before the task that opens them
 * runs, either with TestWindow helpers (chooseNext, answerLater) or with inDialog, which polls
 * from a daemon thread until a dialog shows. Direct changes to the session go through
 * BackgroundRunner.runAndWait, followed by waitIdle where action states must refresh before they
 * are checked.
 */
package bratenia.ccma.menu;

import static bratenia.ccma.testing.TestSpectra.compound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.app.jobs.compound.ListCompoundsJob;
import bratenia.ccma.core.app.jobs.compound.MatchCompoundsJob;
import bratenia.ccma.core.display.ConcentrationUnit;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.ui.table.columns.ChangeColumnsTask;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.menu.control.task.ExitTask;
import bratenia.ccma.menu.control.task.FilterCompoundTask;
import bratenia.ccma.menu.control.task.JobRunner;
import bratenia.ccma.menu.control.task.SelectAllTask;
import bratenia.ccma.menu.control.task.data.ExportCompoundTableJob;
import bratenia.ccma.menu.control.task.data.RememberSelectionTask;
import bratenia.ccma.menu.control.task.data.RestoreSelectionTask;
import bratenia.ccma.menu.control.task.file.CloseSpectrumTask;
import bratenia.ccma.menu.control.task.file.SaveTask;
import bratenia.ccma.menu.control.task.view.SetUnitsTask;
import bratenia.ccma.menu.control.task.view.ToggleClusterNavigatorTask;
import bratenia.ccma.menu.control.task.view.ToggleXformWindowsTask;
import bratenia.ccma.menu.session.SessionState;
import bratenia.ccma.testing.TestSpectra;
import bratenia.ccma.testing.TestWindow;
import bratenia.utils.threads.BackgroundRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWindowTest
{
    @TempDir
    Path dir;
    Path file;
    /**
     * Tests compare these with compounds read back from the file and the table, so they rely on
     * compound giving equal values for equal names.
     */
    final Compound alanine = compound("Alanine");
    final Compound lactate = compound("Lactate");

    @BeforeEach
    void writeSample() throws Exception
    {
        // Citrate is in the spectrum but not in the stored profile, so it only reaches the table
        // once compounds are matched in tableAndViewTasks.
        Spectrum spectrum = TestSpectra.simulate(Map.of(alanine, 0.8, lactate, 2.5, compound("Citrate"), 0.3), 0.1);
        IdealTransforms profile = new IdealTransforms();
        // The profile holds 0.7 and 2.4 mM, not the simulated 0.8 and 2.5; the unit assertions
        // later work from 0.7 mM for alanine.
        profile.setConcentration(alanine, Concentration.of(0.7));
        profile.setConcentration(lactate, Concentration.of(2.4));
        file = dir.resolve("sample.cnx");
        CnxFiles.write(file, spectrum, profile);
    }

    /** Edits the first node of the type in the next dialog, then presses its OK button. */
    private static void inDialog(Class<? extends Node> type, java.util.function.Consumer<Node> edit)
    {
        // The search runs on its own thread so the caller can go on to execute the task that opens
        // the dialog, while each lookup itself runs on the FX thread through runAndWait.
        Thread t = new Thread(() -> {
            for (int i = 0; i < 600; i++)
            {
                // A one-element array because the lambda cannot assign a local variable.
                boolean[] done = { false };
                BackgroundRunner.runAndWait(() -> Window.getWindows().stream().filter(w -> w.isShowing() && TestWindow.isDialog(w))
                        .flatMap(w -> w.getScene().getRoot().lookupAll("*").stream()).filter(type::isInstance).findFirst()
                        .ifPresent(n -> {
                            edit.accept(n);
                            // After the edit, every button labelled OK in that dialog's scene is
                            // fired, which closes it with the edited value.
                            n.getScene().getRoot().lookupAll(".button").stream()
                                    .filter(b -> "OK".equals(((javafx.scene.control.Button) b).getText()))
                                    .forEach(b -> ((javafx.scene.control.Button) b).fire());
                            done[0] = true;
                        }));
                // With no dialog yet it waits 50 ms and retries; after 600 tries, about 30
                // seconds, the thread ends quietly and the test fails on its own assertions.
                if (done[0])
                    return;
                bratenia.utils.threads.Threads.sleep(50);
            }
        });
        // Daemon, so a dialog that never shows does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @Test
    void opensSavesAndClosesASpectrumWithItsProfile() throws Exception
    {
        TestWindow window = TestWindow.open(file);
        SessionState state = window.context.getState();
        // Opening loads the stored profile: two compounds, listed in the table in profile order.
        assertEquals(2, state.getTransforms().getCount());
        assertEquals(List.of(alanine, lactate), window.context.getTable().getItems());
        assertTrue(state.hasSumLine());
        // Save stays disabled right after opening, since nothing has changed.
        assertFalse(window.context.getMenuActions().saveCnxFileAction.isEnabled());

        // profileChanged(true) is what enables Save here; waitIdle lets the action states update
        // before they are checked.
        BackgroundRunner.runAndWait(() -> {
            state.getTransforms().setConcentration(alanine, Concentration.of(0.8));
            state.profileChanged(true);
        });
        window.waitIdle();
        assertTrue(window.context.getMenuActions().saveCnxFileAction.isEnabled());
        Path copy = dir.resolve("copy.cnx");
        // chooseNext answers the next file chooser, so the save-as writes to copy and the
        // session's path then switches to it.
        window.chooseNext(copy);
        window.execute(new SaveTask(window.context, true));
        assertFalse(state.isDirty());
        assertEquals(copy, state.getPath());
        assertEquals(0.8, CnxReader.read(copy).getProfile().getConcentration(alanine).getValue());

        // Marking the session dirty makes closing ask; "Don't Save" drops the spectrum without
        // writing it.
        BackgroundRunner.runAndWait(() -> state.setDirty(true));
        TestWindow.answerLater("Don't Save");
        window.execute(new CloseSpectrumTask(window.context, true));
        assertNull(state.getSpectrum());
        assertTrue(window.context.getTable().getItems().isEmpty());
        assertFalse(window.context.getMenuActions().closeSpectrumAction.isEnabled());

        // With no spectrum open, Exit closes the owner window.
        window.execute(new ExitTask(window.context));
        assertFalse(window.context.getOwnerWindow().isShowing());
    }

    @Test
    void fileMenuNamesItsTwoImportsApart()
    {
        TestWindow window = TestWindow.open(file);
        List<String> texts = new java.util.ArrayList<>();
        BackgroundRunner.runAndWait(() -> ((javafx.scene.control.MenuBar) ((javafx.scene.layout.BorderPane) window.context.getOwnerWindow()
                .getScene().getRoot()).getTop()).getMenus().get(0).getItems().forEach(i -> texts.add(i.getText())));
        // Items 5 and 6 of the first menu must be these two import entries, in this order.
        assertEquals(List.of("Import Profile...", "Import Meta Profile..."), texts.subList(5, 7));
    }

    @Test
    void closingDirtyAsksAndCancelKeepsTheSpectrum()
    {
        TestWindow window = TestWindow.open(file);
        BackgroundRunner.runAndWait(() -> window.context.getState().setDirty(true));
        // Cancel at the close prompt keeps the spectrum open.
        TestWindow.answerLater("Cancel");
        window.execute(new CloseSpectrumTask(window.context, true));
        assertTrue(window.context.getState().getSpectrum() != null);
        // Once checked out, both Save and Save As are disabled.
        window.context.getState().setCheckedOut(true);
        window.waitIdle();
        assertFalse(window.context.getMenuActions().saveCnxFileAction.isEnabled());
        assertFalse(window.context.getMenuActions().saveCnxFileAsAction.isEnabled());
    }

    @Test
    void tableAndViewTasks() throws Exception
    {
        TestWindow window = TestWindow.open(file);
        ProjectContext context = window.context;
        MenuActions actions = context.getMenuActions();
        // Restore stays disabled until a selection has been remembered.
        assertFalse(actions.restoreSelectionAction.isEnabled());

        window.execute(new SelectAllTask(context));
        assertEquals(Set.of(alanine, lactate), context.getState().getSelection());
        // Once everything is selected, Select All disables itself.
        assertFalse(actions.selectAllAction.isEnabled());
        window.execute(new RememberSelectionTask(context));
        assertTrue(actions.restoreSelectionAction.isEnabled());
        // Clearing the table selection and then restoring brings back the remembered set.
        BackgroundRunner.runAndWait(() -> context.getTable().getSelectionModel().clearSelection());
        window.execute(new RestoreSelectionTask(context));
        assertEquals(Set.of(alanine, lactate), context.getState().getSelection());

        window.execute(new SetUnitsTask(context, ConcentrationUnit.MICROMOL_PER_LITRE));
        // Units switch the shown text: 0.7 mM is 700.0000 µM, always with four decimals.
        assertEquals("700.0000 \u00b5M", context.getTable().concentrationText(alanine));
        window.execute(new SetUnitsTask(context, ConcentrationUnit.MG_PER_DLITRE));
        // mg/dL is mM times molar mass over 10: 0.7 × 89.09 / 10 gives 6.2363 mg/dL.
        assertEquals(String.format("%.4f mg/dL", 0.7 * 89.09 / 10), context.getTable().concentrationText(alanine));
        // Each toggle flips a session flag once: the navigator goes to shown, the enforced xform
        // windows to off.
        window.execute(new ToggleClusterNavigatorTask(context.getState()));
        assertTrue(context.getState().isClusterNavigatorShown());
        window.execute(new ToggleXformWindowsTask(context.getState()));
        assertFalse(context.getState().isXformWindowsEnforced());

        window.execute(new JobRunner(context, new ListCompoundsJob(context)));
        assertEquals(11, context.getTable().getItems().size());
        // Matching leaves only compounds found in the spectrum, among them citrate, which the
        // profile lacks.
        window.execute(new JobRunner(context, new MatchCompoundsJob(context)));
        Set<String> matched = Set.of("Alanine", "Lactate", "Citrate");
        assertTrue(context.getTable().getItems().stream().map(Compound::getName).allMatch(matched::contains));
        assertTrue(context.getTable().getItems().stream().anyMatch(c -> c.getName().equals("Citrate")));

        // The dialog handler must be armed before execute; the 1.2-1.4 ppm filter leaves only
        // lactate visible.
        inDialog(TextField.class, n -> ((TextField) n).setText("1.2-1.4"));
        window.execute(new FilterCompoundTask(context));
        assertEquals(List.of(lactate), context.getTable().getVisibleItems());

        // Clearing the first check box leaves three columns.
        inDialog(CheckBox.class, n -> ((CheckBox) n).setSelected(false));
        window.execute(new ChangeColumnsTask(context, context.getTable()));
        assertEquals(3, context.getTable().getColumns().size());

        Path csv = dir.resolve("table.csv");
        window.chooseNext(csv);
        window.execute(new JobRunner(context, new ExportCompoundTableJob(context)));
        // The export holds just the visible row, in the current mg/dL units, under the three
        // remaining columns.
        assertEquals(List.of("Concentration,Flags,Color", "21.6192 mg/dL,,0xff7f0eff"), Files.readAllLines(csv));
    }
}
