/*
 * Exports the profile's concentrations, converted to the session's concentration unit, in one of
 * two layouts chosen at construction. With forDiscoverM false, each profiled compound gets a CSV
 * line of name, value and the table's flag text. With forDiscoverM true, the compounds become
 * tab-separated header columns and the spectrum's file name leads a single data row. A missing or
 * empty profile is reported and cancels before any file is chosen; a cancelled chooser or a failed
 * write also cancels.
 */
package bratenia.ccma.menu.control.task.data;

import bratenia.ccma.core.display.ConcentrationUnit;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;
import bratenia.utils.threads.BackgroundRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.stage.FileChooser;

/**
 * Writes the profile's concentrations, in the session's unit, to a file the user chooses: as CSV
 * (compound, concentration, flags), or for a statistics package as tab-separated text with the
 * compounds as columns and one row for the spectrum.
 */
public class ExportDataTask extends Command
{
    private final ProjectContext context;
    /**
     * Picks the tab-separated layout, together with its dialog title and file filter.
     */
    private final boolean forDiscoverM;

    public ExportDataTask(ProjectContext context, boolean forDiscoverM)
    {
        super(false, false);
        this.context = context;
        this.forDiscoverM = forDiscoverM;
    }

    @Override
    public void run()
    {
        super.run();
        SessionState state = context.getState();
        IdealTransforms profile = state.getTransforms();
        if (profile == null || profile.getCount() == 0)
        {
            Alerts.show(context.getOwnerWindow(), "The spectrum has no profiled compounds to export.", "Export Data", Alerts.INFORMATION, true);
            setCancelled(true);
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle(forDiscoverM ? "Export Data for Statistics" : "Export Data");
        chooser.getExtensionFilters().add(forDiscoverM ? new FileChooser.ExtensionFilter("Tab-separated text", "*.txt")
                : new FileChooser.ExtensionFilter("CSV files", "*.csv"));
        Path path = context.choose(chooser, true);
        if (path == null)
        {
            setCancelled(true);
            return;
        }
        ConcentrationUnit unit = state.getConcentrationUnit();
        List<String> lines = new ArrayList<>();
        StringBuilder header = new StringBuilder("Spectrum");
        // The data row starts with the spectrum's file name, or with untitled when the session has
        // no path.
        StringBuilder row = new StringBuilder(state.getPath() == null ? "untitled" : state.getPath().getFileName().toString());
        if (!forDiscoverM)
            lines.add("Compound,Concentration (" + unit.getLabel() + "),Flags");
        for (Compound c : profile.getCompounds())
        {
            // Unassigned compounds keep an empty value, which leaves a blank field rather than a
            // zero.
            String value = "";
            if (profile.isAssigned(c))
            {
                // A compound missing from the library's molar masses is converted with a mass of
                // 0.0.
                Double mass = state.getLibrary().getMolarMasses().get(c);
                // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale, and
                // %.4f turns 1.23456 into 1.2346.
                value = String.format(Locale.ROOT, "%.4f", unit.fromMillimolar(profile.getConcentration(c).getValue(), mass == null ? 0.0 : mass));
            }
            if (forDiscoverM)
            {
                header.append('\t').append(c.getName());
                row.append('\t').append(value);
            }
            else
            {
                String[] flags = new String[1];
                // The flag text comes from the table, so it is read on the FX thread one compound
                // at a time. The one-element array carries the text out of the lambda.
                BackgroundRunner.runAndWait(() -> flags[0] = context.getTable().flagText(c));
                lines.add(ExportCompoundTableJob.csv(c.getName()) + "," + value + "," + flags[0]);
            }
        }
        if (forDiscoverM)
            lines.addAll(List.of(header.toString(), row.toString()));
        try
        {
            Files.write(path, lines, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            Alerts.show(context.getOwnerWindow(), "The data could not be written: " + e.getMessage(), "Export Data", Alerts.ERROR, true);
            setCancelled(true);
        }
    }
}
