package bratenia.ccma.menu.control.task.data;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Selects again in the table the compounds RememberSelectionTask remembered; the remembered
 * selection is shared by the program's windows.
 */
public class RestoreSelectionTask extends Command
{
    /**
     * One static set shared by all windows. It is null until initialize or remember is called.
     */
    private static Set<Compound> saved;

    private final ProjectContext context;

    public RestoreSelectionTask(ProjectContext context)
    {
        super(true, false);
        this.context = context;
    }

    /** Starts the remembered selection empty, unless there is one already. */
    public static synchronized void initialize()
    {
        // An existing remembered selection is kept, so calling this again does not wipe it.
        if (saved == null)
            saved = Collections.emptySet();
    }

    public static synchronized Set<Compound> getSavedSelection()
    {
        return saved;
    }

    static synchronized void remember(Set<Compound> selection)
    {
        // The selection is copied in its own order and made unmodifiable, so callers of
        // getSavedSelection cannot change it.
        saved = Collections.unmodifiableSet(new LinkedHashSet<>(selection));
    }

    @Override
    public void run()
    {
        super.run();
        // The selection is cleared first, so afterwards the table selects the remembered compounds
        // and no others.
        context.getTable().getSelectionModel().clearSelection();
        for (Compound c : getSavedSelection())
            context.getTable().getSelectionModel().select(c);
    }
}
