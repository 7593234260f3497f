/*
 * Drives the batch-edit wizards end to end in a test window. Before each test, two profiled sample
 * files are written. A test then either clicks through the wizard steps by button text, or sets
 * the wizard's model directly and runs it the way Finish does. It reads the run's report from the
 * dialog and rereads the files from disk to see what changed. Every read or change of a JavaFX
 * node goes through runAndWait, so it happens on the FX thread while the test thread waits.
 * Buttons are pressed by polling until an enabled one appears, so a test waits for a step to
 * become ready instead of failing at once.
 */
package bratenia.ccma.batchedit.wizard;

import static bratenia.ccma.testing.TestSpectra.compound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.batchedit.wizard.BatchEditModel.ClearOption;
import bratenia.ccma.batchedit.wizard.BatchEditModel.Operation;
import bratenia.ccma.common.model.sets.CompoundSet;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.menu.control.task.data.BatchTask;
import bratenia.ccma.testing.TestSpectra;
import bratenia.ccma.testing.TestWindow;
import bratenia.utils.threads.BackgroundRunner;
import bratenia.utils.threads.Threads;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchWizardsTest
{
    /**
     * JUnit makes a fresh temporary directory for each test, so every test starts from newly
     * written a.cnx and b.cnx.
     */
    @TempDir
    Path dir;
    Path a;
    Path b;
    /**
     * A new window is opened before each test; its context is what the wizards, tasks and runs act
     * on.
     */
    TestWindow window;
    final Compound alanine = compound("Alanine");
    final Compound lactate = compound("Lactate");
    final Compound citrate = compound("Citrate");

    /**
     * Both files hold the same simulated spectrum but different profiled concentrations: 0.3 and
     * 1.0 in a, 0.4 and 1.2 in b. This lets tests tell the files apart and check that fits move
     * toward the simulated amounts.
     */
    @BeforeEach
    void writeFiles() throws Exception
    {
        window = TestWindow.open(null);
        a = write("a.cnx", 0.3, 1.0);
        b = write("b.cnx", 0.4, 1.2);
    }

    /** A spectrum of 0.8 mM alanine and 2.5 mM lactate, profiled at the given concentrations, alanine starred and pinned. */
    private Path write(String name, double alanineConc, double lactateConc) throws Exception
    {
        IdealTransforms profile = new IdealTransforms();
        profile.setConcentration(alanine, Concentration.of(alanineConc));
        profile.setConcentration(lactate, Concentration.of(lactateConc));
        profile.getStatus(alanine).setStarred(true);
        profile.getStatus(alanine).setPinned(true);
        Path file = dir.resolve(name);
        CnxFiles.write(file, TestSpectra.simulate(Map.of(alanine, 0.8, lactate, 2.5), 0.05), profile);
        return file;
    }

    /**
     * Reads the profile back from disk, so assertions see what a run wrote, not any state held in
     * memory.
     */
    private static IdealTransforms profile(Path file) throws Exception
    {
        return CnxReader.read(file).getProfile();
    }

    /**
     * Runs the callable through runAndWait and hands its result back to the calling thread. A
     * checked exception is wrapped in IllegalStateException. The one-element array carries the
     * value out, because a lambda cannot assign a local variable, and the unchecked cast relies on
     * the caller's T.
     */
    private static <T> T fx(Callable<T> work)
    {
        Object[] result = new Object[1];
        BackgroundRunner.runAndWait(() -> {
            try
            {
                result[0] = work.call();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        return (T) result[0];
    }

    /**
     * lookupAll("*") matches every node under each showing window's root, so lookups also reach
     * controls in dialogs opened over the wizard.
     */
    private static List<Node> nodes()
    {
        return fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(w -> w.getScene().getRoot().lookupAll("*").stream()).collect(Collectors.toList()));
    }

    /**
     * Gives the first node of the type found in any showing window, and throws
     * NoSuchElementException when there is none.
     */
    private static <T> T find(Class<T> type)
    {
        return nodes().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** Presses the button with the text once it is enabled. */
    private static void press(String text)
    {
        // Polls up to 400 times, 50 ms apart, so a press waits about 20 seconds for the button to
        // exist and be enabled before failing. The search and the fire run in one FX call, so the
        // button cannot change between the check and the press.
        for (int i = 0; i < 400; i++)
        {
            if (fx(() -> nodes().stream().filter(n -> n instanceof ButtonBase && text.equals(((ButtonBase) n).getText()) && !n.isDisabled())
                    .findFirst().map(n -> {
                        ((ButtonBase) n).fire();
                        return true;
                    }).orElse(false)))
                return;
            Threads.sleep(50);
        }
        throw new AssertionError("no enabled button " + text);
    }

    private static boolean enabled(String text)
    {
        return nodes().stream().anyMatch(n -> n instanceof ButtonBase && text.equals(((ButtonBase) n).getText()) && !n.isDisabled());
    }

    /** The text of the run's report, whose dialog is then closed. */
    private String report()
    {
        // waitIdle comes first so the run has finished and its report is showing. Pressing OK
        // closes that dialog, so find will not pick up a stale report on the next run.
        window.waitIdle();
        String text = fx(() -> find(TextArea.class).getText());
        press("OK");
        return text;
    }

    /** Runs the wizard's operation over a and b, as Finish does. */
    private String run(Wizard wizard)
    {
        // The files are set on the FX thread just before each run, so every run covers a and b
        // whatever the model held before.
        BackgroundRunner.runAndWait(() -> ((BatchEditModel) wizard.getWizardModel()).setCnxFiles(Set.of(a, b)));
        window.execute(new BatchRun(window.context, wizard));
        return report();
    }

    private <T extends Wizard> T wizard(Callable<T> create)
    {
        return fx(create);
    }

    /**
     * Joins the text of every Text node in the step with no separator, so assertions match parts
     * of the sentence as it is displayed.
     */
    private static String summary(SummaryStep step)
    {
        return fx(() -> step.lookupAll("*").stream().filter(n -> n instanceof Text).map(n -> ((Text) n).getText())
                .collect(Collectors.joining()));
    }

    @Test
    void batchEditClearsStarsThroughItsSteps() throws Exception
    {
        // Two paths are queued here, in order, for the two Add Files... presses below.
        window.chooseNext(a);
        window.chooseNext(b);
        window.execute(new BatchTask(window.context, 2));
        press("Add Files...");
        press("Add Files...");
        press("Next >");
        press("Clear fits, stars, pins or custom colors");
        press("Next >");
        press("Clear only:");
        // enabled takes a single snapshot without waiting, so the pause gives the step time to
        // react to "Clear only:" with nothing checked before Next is expected to be disabled.
        Threads.sleep(200);
        assertFalse(enabled("Next >"));
        assertTrue(nodes().stream().anyMatch(n -> n instanceof javafx.scene.control.Label
                && "Choose at least one thing to clear.".equals(((javafx.scene.control.Label) n).getText())));
        press("Stars");
        // After Stars is checked, the three Next presses walk on to the summary step.
        press("Next >");
        press("Next >");
        press("Next >");
        assertTrue(summary(find(SummaryStep.class)).contains("Clear the stars of all compounds."));
        press("Finish");
        // The report counts 2 compounds for b.cnx, the two it profiles, even though only alanine
        // was starred.
        assertTrue(report().contains("b.cnx: cleared the stars of 2 compounds"));
        for (Path file : List.of(a, b))
        {
            // The star is gone but the pin stays, so only the chosen clear option was applied.
            assertFalse(profile(file).getStatus(alanine).isStarred());
            assertTrue(profile(file).getStatus(alanine).isPinned());
        }
    }

    @Test
    void batchEditScalesAndColorsTheChosenCompound() throws Exception
    {
        BatchEditWizard wizard = wizard(() -> new BatchEditWizard(window.context, new TreeSet<>()));
        BatchEditModel model = (BatchEditModel) wizard.getWizardModel();
        // The model is set directly here instead of through the steps; the compound source and the
        // compound list both name only lactate.
        BackgroundRunner.runAndWait(() -> {
            model.setOperation(Operation.SCALE_CONC);
            model.setScaleAmount(2.0);
            model.setCompoundSrc(new CompoundSet(UUID.randomUUID(), "chosen", Set.of(lactate)));
            model.setCompounds(Set.of(lactate));
        });
        assertTrue(run(wizard).contains("a.cnx: scaled the concentrations of 1 compound"));
        // The second run reuses the same model with only the operation changed, so it acts on
        // files that already hold the scaled values.
        BackgroundRunner.runAndWait(() -> model.setOperation(Operation.COLOR));
        run(wizard);
        // Lactate in b went from 1.2 to 2.4 under the factor 2.0, while alanine keeps 0.4, so only
        // the chosen compound was scaled.
        assertEquals(2.4, profile(b).getConcentration(lactate).getValue(), 1e-9);
        assertEquals(0.4, profile(b).getConcentration(alanine).getValue(), 1e-9);
        assertEquals(Color.BLUE, profile(a).getStatus(lactate).getCustomColor().getColor());
        // Only lactate, the chosen compound, receives a custom color.
        assertFalse(profile(a).getStatus(alanine).hasCustomColor());
    }

    @Test
    void profileImportWipesAndImportsTheSourceProfile() throws Exception
    {
        // The source profile holds a starred citrate and an unstarred alanine with one shift, and
        // has no lactate.
        IdealTransforms source = new IdealTransforms();
        source.setConcentration(citrate, Concentration.of(0.3));
        source.getStatus(citrate).setStarred(true);
        source.setConcentration(alanine, Concentration.of(1.5));
        source.setShifts(alanine, new double[] { 0.01 });
        ProfileImportWizard wizard = wizard(() -> new ProfileImportWizard(window.context));
        BatchEditModel model = (BatchEditModel) wizard.getWizardModel();
        BackgroundRunner.runAndWait(() -> {
            model.setIdealTransformsMp(source);
            model.setWipeProfileBeforeImporting(true);
        });
        // Both files held a starred, pinned alanine and a lactate, so equality with the source
        // after the import shows the wipe removed them before citrate and alanine were imported.
        assertTrue(run(wizard).contains("imported 2 compounds"));
        for (Path file : List.of(a, b))
            assertEquals(source, profile(file));
    }

    @Test
    void linearFitThroughItsStepsRefusesABadBinSizeThenFits() throws Exception
    {
        window.chooseNext(dir); // the folder, scanned for a.cnx and b.cnx
        window.execute(new BatchTask(window.context, 4));
        press("Add Files...");
        press("Next >");
        press("Next >");
        press("Next >");
        // Fields come in lookup order, and the third is taken as the bin size; adding or moving a
        // text field in this step changes which index is right.
        List<Node> fields = fx(() -> List.copyOf(find(FittingOptionsStep.class).lookupAll(".text-field")));
        TextField binSize = (TextField) fields.get(2);
        // 0 is outside 1 to 64, so Next must disable and the range message must show; 2 is then
        // accepted.
        BackgroundRunner.runAndWait(() -> binSize.setText("0"));
        assertFalse(enabled("Next >"));
        assertTrue(nodes().stream().anyMatch(n -> n instanceof javafx.scene.control.Label
                && "Enter a whole number from 1 to 64".equals(((javafx.scene.control.Label) n).getText())));
        BackgroundRunner.runAndWait(() -> binSize.setText("2"));
        press("Next >");
        press("Finish");
        // Both compounds must come out close to the simulated 0.8 and 2.5, and lactate must be
        // marked as fitted.
        assertTrue(report().contains("fitted 2 compounds"));
        for (Path file : List.of(a, b))
        {
            assertEquals(0.8, profile(file).getConcentration(alanine).getValue(), 0.04);
            assertEquals(2.5, profile(file).getConcentration(lactate).getValue(), 0.1);
            assertTrue(profile(file).getConcentration(lactate).isFitted());
        }
    }

    /** Chooses the compounds (null: all profiled) and ignores existing fits. */
    private static BatchEditModel choose(Wizard wizard, Compound... compounds)
    {
        BatchEditModel model = (BatchEditModel) wizard.getWizardModel();
        BackgroundRunner.runAndWait(() -> {
            // The source and the list are set together: a created set plus the named compounds, or
            // the shared all-profiled set with a null list.
            model.setCompoundSrc(compounds == null ? BatchEditModel.ALL_PROFILED_SET : BatchEditModel.createMpSet(Set.of(compounds)));
            model.setCompounds(compounds == null ? null : List.of(compounds));
            model.setAutoFitIgnoreFit(true);
        });
        return model;
    }

    @Test
    void legacyAutofitFitsTheChosenCompoundsInPlace() throws Exception
    {
        LegacyAutoFitWizard wizard = wizard(() -> new LegacyAutoFitWizard(window.context, new TreeSet<>()));
        choose(wizard, alanine, lactate);
        // A fit in place rewrites the originals, so a's alanine and b's lactate are read from the
        // files themselves.
        assertTrue(run(wizard).contains("a.cnx: fitted 2 compounds"));
        assertEquals(0.8, profile(a).getConcentration(alanine).getValue(), 0.05);
        assertEquals(2.5, profile(b).getConcentration(lactate).getValue(), 0.15);
    }

    @Test
    void autofitWritesItsFitNextToTheFile() throws Exception
    {
        AutoFitWizard wizard = wizard(() -> new AutoFitWizard(window.context, new TreeSet<>()));
        // The cast passes a null array rather than an array holding one null, which choose treats
        // as all profiled compounds.
        choose(wizard, (Compound[]) null);
        assertTrue(run(wizard).contains("a.cnx: fitted 2 compounds, written to a_1.cnx"));
        // a still holds exactly its written 0.3, because the fit went to a_1.cnx; b's fit is read
        // from b_1.cnx.
        assertEquals(0.3, profile(a).getConcentration(alanine).getValue());
        assertEquals(2.5, profile(dir.resolve("b_1.cnx")).getConcentration(lactate).getValue(), 0.15);
    }

    @Test
    void snapSetsTheChosenCompoundOnly() throws Exception
    {
        CompoundSnapWizard wizard = wizard(() -> new CompoundSnapWizard(window.context, new TreeSet<>()));
        choose(wizard, lactate);
        assertTrue(run(wizard).contains("b.cnx: snapped 1 compound"));
        assertEquals(2.5, profile(a).getConcentration(lactate).getValue(), 0.15);
        // Alanine stays exactly 0.3 while lactate moves near 2.5, so only the chosen compound was
        // snapped.
        assertEquals(0.3, profile(a).getConcentration(alanine).getValue());
    }

    @Test
    void chooseFilesStepNeedsAProfiledSource()
    {
        ProfileImportWizard wizard = wizard(() -> new ProfileImportWizard(window.context));
        BatchEditModel model = (BatchEditModel) wizard.getWizardModel();
        // Steps are found by their CSS ids in the wizard's own stage rather than in every window.
        ChooseFilesStep step = fx(() -> (ChooseFilesStep) wizard.getStage().getScene().getRoot().lookup("#chooseFilesStep"));
        BackgroundRunner.runAndWait(() -> {
            model.setFiles(new Path[] { a });
            model.setCnxFiles(Set.of(a));
        });
        // No source profile is ever set through setIdealTransformsMp, and the step stays
        // incomplete both with one file and no compound source, and with two files and a compound
        // source.
        assertFalse(fx(step::isComplete));
        BackgroundRunner.runAndWait(() -> {
            model.setCompoundSrc(BatchEditModel.createMpSet(Set.of(alanine)));
            model.setCnxFiles(Set.of(a, b));
        });
        assertFalse(fx(step::isComplete));
    }

    @Test
    void summaryJoinsOneTwoAndThreeClearOptions()
    {
        BatchEditWizard wizard = wizard(() -> new BatchEditWizard(window.context, new TreeSet<>()));
        BatchEditModel model = (BatchEditModel) wizard.getWizardModel();
        SummaryStep step = fx(() -> (SummaryStep) wizard.getStage().getScene().getRoot().lookup("#summaryStep"));
        BackgroundRunner.runAndWait(() -> {
            model.setOperation(Operation.CLEAR);
            model.setCompoundSrc(BatchEditModel.ALL_PROFILED_SET);
            model.setClearOperations(EnumSet.of(ClearOption.PIN));
        });
        // One option is named alone, two are joined by "and", and three are joined by commas with
        // ", and" before the last.
        assertTrue(summary(step).contains("Clear the pins of all compounds."));
        BackgroundRunner.runAndWait(() -> model.setClearOperations(EnumSet.of(ClearOption.FIT, ClearOption.COLOR)));
        assertTrue(summary(step).contains("Clear the fits and custom colors of all compounds."));
        BackgroundRunner.runAndWait(() -> model.setClearOperations(EnumSet.of(ClearOption.FIT, ClearOption.STAR, ClearOption.PIN)));
        assertTrue(summary(step).contains("Clear the fits, stars, and pins of all compounds."));
    }
}
