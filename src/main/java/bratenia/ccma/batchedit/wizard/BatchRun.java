/*
 * Runs once a batch wizard finishes. run walks the model's .cnx files and calls process on each
 * one, keeping one report line per file. process reads the file, lets apply choose the edit by the
 * model's operation, and writes the result back, or beside the file for AUTO_FIT. The edits are
 * the inline star, pin, colour, scale and clear, or importProfile, SnapJob, autofit and linearFit.
 * The busy dialog's status is the monitor passed down to the fits, so a cancel both skips the
 * remaining files and can stop a running fit. The report is then logged and shown in a resizable
 * dialog.
 */
package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.batchedit.wizard.BatchEditModel.ClearOption;
import bratenia.ccma.batchedit.wizard.BatchEditModel.Operation;
import bratenia.ccma.core.data.library.LibraryDatabase;
import bratenia.ccma.core.display.CompoundColor;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.CompoundStatus;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.ui.dialogs.busy.BusyDialog;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.fit.linear.BoundedLeastSquares;
import bratenia.ccma.fit.linear.FitSettings;
import bratenia.ccma.fit.linear.LinearFitter;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.analysis.fit.linear.context.FitContext;
import bratenia.ccma.menu.control.task.fit.AutofitJob;
import bratenia.ccma.menu.control.task.fit.SnapJob;
import bratenia.utils.commands.Command;
import bratenia.utils.files.PathUtils;
import bratenia.utils.logging.Logger;
import bratenia.utils.tasks.QpConstraints;
import bratenia.utils.threads.BackgroundRunner;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * The run of a finished batch wizard: each chosen .cnx file is read, changed as the wizard's model
 * says and written back, while a progress dialog shows that can be cancelled; then a dialog tells
 * what was done to each file.
 */
public final class BatchRun extends Command
{
    private final ProjectContext context;
    private final BatchEditModel model;
    private final String title;

    public BatchRun(ProjectContext context, Wizard wizard)
    {
        super(false, false);
        this.context = context;
        // The wizard's model must be a BatchEditModel, or this cast throws.
        this.model = (BatchEditModel) wizard.getWizardModel();
        // The title is read once, here, and reused for the busy dialog, the log entry and the
        // result dialog.
        this.title = wizard.getStage().getTitle();
    }

    @Override
    public void run()
    {
        super.run();
        // The list is copied, so the index, the count and the later open-file check all work on
        // the same files.
        List<Path> files = new ArrayList<Path>(model.getCnxFiles());
        StringBuilder report = new StringBuilder();
        // The dialog's status doubles as the QpConstraints monitor that process hands to the fits.
        BusyDialog dialog = BusyDialog.show(title, context.getOwnerWindow(), BusyDialog.Buttons.CANCEL, true);
        try
        {
            for (int i = 0; i < files.size(); i++)
            {
                Path file = files.get(i);
                dialog.setText(title + ": " + file.getFileName() + " (" + (i + 1) + " of " + files.size() + ")");
                // After a cancel, every remaining file is still reported but never read; for
                // example, cancelling during file 4 of 10 lists files 5 to 10 as not changed
                // (cancelled).
                String done = dialog.getStatus().isCancelled() ? "not changed (cancelled)" : process(file, dialog.getStatus());
                report.append(file).append(": ").append(done).append('\n');
                // Progress counts finished files: after file 3 of 4 it is 3.0 / 4 = 0.75.
                dialog.getProgress().setProgress((i + 1.0) / files.size());
            }
        }
        finally
        {
            // The dialog is closed even when the loop throws.
            dialog.close();
        }
        Path open = context.getState().getPath();
        // Paths are compared in absolute, normalized form, so a/./b.cnx matches a/b.cnx; AUTO_FIT
        // is left out because it writes to a sibling file and leaves the open one as it was.
        if (open != null && model.getOperation() != Operation.AUTO_FIT && files.stream().anyMatch(f -> f.toAbsolutePath().normalize().equals(open.toAbsolutePath().normalize())))
            report.append("\n").append(open.getFileName()).append(" is open in this window: open it again to see the changes"
                    + " (saving it as it is would undo them).\n");
        Logger.log(title + ":\n" + report);
        BackgroundRunner.run(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.initOwner(context.getOwnerWindow());
            alert.setTitle(title);
            // The count covers every file, including the cancelled and failed ones: one file gives
            // "One file processed:", three give "3 files processed:".
            alert.setHeaderText(files.size() == 1 ? "One file processed:" : files.size() + " files processed:");
            TextArea text = new TextArea(report.toString());
            text.setEditable(false);
            text.setPrefColumnCount(70);
            // Rows are the report's newlines plus one, capped at 15: four report lines give 5
            // rows, forty give 15.
            text.setPrefRowCount(Math.min((int) report.chars().filter(c -> c == '\n').count() + 1, 15));
            alert.getDialogPane().setContent(text);
            alert.setResizable(true);
            alert.show();
        });
    }

    /** Reads, changes and writes back one file; returns what was done to it. */
    private String process(Path file, QpConstraints monitor)
    {
        // Any exception from reading, editing or writing becomes that file's failed line, so one
        // bad file doesn't stop the batch.
        try
        {
            CnxContents contents = CnxReader.read(file);
            if (contents.getSpectrumData() == null)
                return "not changed (the file holds no spectrum)";
            Spectrum spectrum = new Spectrum(contents.getSpectrumData());
            // A file without a profile gets an empty one, so an import can still add compounds to
            // it.
            IdealTransforms profile = contents.getProfile() == null ? new IdealTransforms() : contents.getProfile();
            int count = apply(spectrum, profile, monitor);
            // When nothing changed, the file is not written; for the autofits that keep existing
            // fits, a count of zero is reported as the compounds being fitted already.
            if (count == 0)
                return "not changed (" + ((model.getOperation() == Operation.AUTO_FIT || model.getOperation() == Operation.LEGACYAUTO_FIT)
                        && !model.isAutoFitIgnoreFit() ? "its compounds are fitted already" : "no compound to work on") + ")";
            // Only AUTO_FIT writes elsewhere; every other operation overwrites the file it read.
            Path target = model.getOperation() == Operation.AUTO_FIT ? attempt(file) : file;
            CnxFiles.write(target, spectrum, profile);
            // This compares references, and attempt always builds a new Path, so an AUTO_FIT line
            // reads, for example, "fitted 2 compounds, written to run_1.cnx", while a STAR line
            // reads "starred 1 compound".
            return done() + " " + count + (count == 1 ? " compound" : " compounds") + (target == file ? "" : ", written to " + target.getFileName());
        }
        catch (CancellationException e)
        {
            // linearFit throws this when the fit reports code 5, which happens when the busy
            // dialog is cancelled mid-fit.
            return "not changed (cancelled)";
        }
        catch (Exception e)
        {
            Logger.log("batch run on " + file + " failed", e);
            return "failed: " + e.getMessage();
        }
    }

    /** Where the batch autofit writes its fit of the file: name_1.cnx beside it. */
    static Path attempt(Path file)
    {
        // resolveSibling keeps the fit in the same directory as the source file.
        return file.resolveSibling(PathUtils.replaceExtension(file.getFileName(), "", "cnx") + "_1.cnx");
    }

    /**
     * Gives the verb for a report line; the default covers LINEAR_FIT, AUTO_FIT and
     * LEGACYAUTO_FIT.
     */
    private String done()
    {
        switch (model.getOperation())
        {
            case STAR:
                return "starred";
            case PIN:
                return "pinned";
            case COLOR:
                return "colored";
            case SCALE_CONC:
                return "scaled the concentrations of";
            case CLEAR:
                // Each option's name is lowercased and pluralized, so FIT gives "fits" and STAR
                // gives "stars", while COLOR gives "custom colors"; with FIT and COLOR the line
                // reads "cleared the fits, custom colors of 3 compounds".
                return "cleared the " + ((Set<ClearOption>) model.getClearOperations()).stream().map(o -> o == ClearOption.COLOR
                        ? "custom colors" : o.name().toLowerCase() + "s").collect(Collectors.joining(", ")) + " of";
            case IMPORT_PROFILE:
                return "imported";
            case SNAP_COMPOUNDS:
                return "snapped";
            default:
                return "fitted";
        }
    }

    /** The profiled compounds the edit works on: all, or the chosen ones. */
    private List<Compound> targets(IdealTransforms profile)
    {
        List<Compound> targets = new ArrayList<>(profile.getCompounds());
        // retainAll keeps only the chosen compounds this file already profiles: a profile {A, B,
        // C} with {B, D} chosen gives {B}, and D is never added.
        if (!model.isAllProfiled())
            targets.retainAll(model.getCompounds());
        return targets;
    }

    /** Changes the profile (and for the fits the spectrum's profile) as the model says; returns how many compounds changed. */
    private int apply(Spectrum spectrum, IdealTransforms profile, QpConstraints monitor)
    {
        List<Compound> targets = targets(profile);
        switch (model.getOperation())
        {
            case STAR:
                targets.forEach(c -> profile.getStatus(c).setStarred(true));
                return targets.size();
            case PIN:
                targets.forEach(c -> profile.getStatus(c).setPinned(true));
                return targets.size();
            case COLOR:
                // Every target gets the same colour from the model.
                targets.forEach(c -> profile.getStatus(c).setCustomColor(CompoundColor.of(model.getCustomColor())));
                return targets.size();
            case SCALE_CONC:
                // Only compounds that have a concentration are scaled and counted.
                targets.removeIf(c -> !profile.isAssigned(c));
                for (Compound c : targets)
                {
                    Concentration old = profile.getConcentration(c);
                    // The value is multiplied and its fitted flag kept: 2.0 with a scale of 1.5
                    // becomes 3.0.
                    profile.setConcentration(c, Concentration.of(old.getValue() * model.getScaleAmount(), old.isFitted()));
                }
                return targets.size();
            case CLEAR:
                Set<ClearOption> options = model.getClearOperations();
                for (Compound c : targets)
                {
                    if (options.contains(ClearOption.FIT))
                        profile.clear(c);
                    CompoundStatus status = profile.getStatus(c);
                    // A flag stays as it was unless its option is chosen: a starred compound stays
                    // starred unless STAR is in the options.
                    status.setStarred(status.isStarred() && !options.contains(ClearOption.STAR));
                    status.setPinned(status.isPinned() && !options.contains(ClearOption.PIN));
                    if (options.contains(ClearOption.COLOR))
                        status.setCustomColor(null);
                }
                // Every target is counted, even one that had nothing to clear.
                return targets.size();
            case IMPORT_PROFILE:
                return importProfile(profile);
            case LINEAR_FIT:
                return linearFit(spectrum, profile, monitor, model.getFitSettings());
            case SNAP_COMPOUNDS:
                // Unlike targets(), the chosen compounds are taken as they are, without being
                // checked against the file's profile, and all of them are counted.
                Set<Compound> snapped = new LinkedHashSet<>(model.isAllProfiled() ? profile.getCompounds() : model.getCompounds());
                SnapJob.snap(spectrum, profile, snapped, LibraryDatabase.getLibrary(), false);
                return snapped.size();
            default:
                // AUTO_FIT and LEGACYAUTO_FIT both end up here.
                return autofit(spectrum, profile, monitor);
        }
    }

    /**
     * Autofits the compounds (all profiled or the chosen ones), leaving those fitted already unless
     * existing fits are ignored; the batch autofit then fits all concentrations with the wizard's
     * settings.
     */
    private int autofit(Spectrum spectrum, IdealTransforms profile, QpConstraints monitor)
    {
        Set<Compound> compounds = new LinkedHashSet<>(model.isAllProfiled() ? profile.getCompounds() : model.getCompounds());
        if (!model.isAutoFitIgnoreFit())
            compounds.removeIf(profile::isAssigned);
        if (compounds.isEmpty())
            return 0;
        AutofitJob.autofit(spectrum, profile, compounds, LibraryDatabase.getLibrary(), model.getFitOptions().isWindowsEnforced());
        // Only the batch AUTO_FIT follows with a linear fit of the whole profile; LEGACYAUTO_FIT
        // stops after the autofit, and either way the count is the number of autofitted compounds.
        if (model.getOperation() == Operation.AUTO_FIT)
            linearFit(spectrum, profile, monitor, model.getFitSettings());
        return compounds.size();
    }

    /** Copies the source profile's compounds (all their transforms) into the profile. */
    private int importProfile(IdealTransforms profile)
    {
        IdealTransforms source = model.getIdealTransformsMp();
        if (model.isWipeProfileBeforeImporting())
            new ArrayList<>(profile.getCompounds()).forEach(profile::remove);
        int count = 0;
        for (Compound c : source.getCompounds())
        {
            // The same model flag that ignores fits means "replace" for an import; without it,
            // compounds the file already profiles are left alone and not counted.
            if (profile.contains(c) && !model.isAutoFitIgnoreFit())
                continue;
            // Removing before adding drops the compound's old transforms, so only the source's
            // values remain.
            profile.remove(c);
            profile.add(c);
            // A concentration is copied only when the source has one; shifts, status and mark are
            // always copied.
            if (source.isAssigned(c))
                profile.setConcentration(c, source.getConcentration(c));
            profile.setShifts(c, source.getShifts(c));
            CompoundStatus from = source.getStatus(c);
            CompoundStatus to = profile.getStatus(c);
            to.setStarred(from.isStarred());
            to.setPinned(from.isPinned());
            to.setCustomColor(from.getCustomColor());
            profile.setMarked(c, source.isMarked(c));
            count++;
        }
        return count;
    }

    /**
     * Fits the concentrations of all profiled compounds and of the chosen ones (added when
     * missing) with the settings; the shifts stay.
     */
    private int linearFit(Spectrum spectrum, IdealTransforms profile, QpConstraints monitor, FitSettings settings)
    {
        if (!model.isAllProfiled())
            model.getCompounds().forEach(c -> profile.add((Compound) c));
        // Every profiled compound is fitted, not only the chosen ones.
        Set<Compound> compounds = new LinkedHashSet<>(profile.getCompounds());
        if (compounds.isEmpty())
            return 0;
        FitContext fit = new FitContext(null, monitor, null, LibraryDatabase.getLibrary(), null, null, profile, spectrum);
        Map<Compound, Concentration> result = LinearFitter.fit(compounds, spectrum, profile, fit, settings);
        for (Map.Entry<Compound, Concentration> entry : result.entrySet())
            if (entry.getKey().getName().equals("ERROR"))
            {
                int code = (int) entry.getValue().getValue();
                if (code == 5)
                    throw new CancellationException();
                throw new IllegalStateException("the fit failed: "
                        + (code < BoundedLeastSquares.ERROR_MESSAGES.length ? BoundedLeastSquares.ERROR_MESSAGES[code] : "error " + code));
            }
        // The corrected concentrations replace the fitted ones in the profile, and the count is
        // the number of entries in the fit's result.
        profile.setConcentrations(LinearFitter.correctConcentrations(result, profile));
        return result.size();
    }
}
