/*
 * Works in two stages. run reads the library's compounds and sorts them by name, then
 * getResultCommand hands out a ListCommand that puts that list into the table. Until run has been
 * called, the result command is null.
 */
package bratenia.ccma.core.app.jobs.compound;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Lists the library's compounds, by name, in the compound table.
 */
public class ListCompoundsJob extends Command
{
    private final ProjectContext context;
    private Command result;

    public ListCompoundsJob(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        // Sorts by Compound::getName in natural order. Equal names keep the library's order,
        // because sorting an ordered stream is stable.
        List<Compound> compounds = Arrays.stream(context.getState().getLibrary().getCompounds())
                .sorted(Comparator.comparing(Compound::getName)).collect(Collectors.toList());
        result = new ListCommand(context, compounds);
    }

    @Override
    public Command getResultCommand()
    {
        return result;
    }

    /** Puts compounds in the table, in their order. */
    static final class ListCommand extends Command
    {
        private final ProjectContext context;
        private final List<Compound> compounds;

        ListCommand(ProjectContext context, List<Compound> compounds)
        {
            super(true, false);
            this.context = context;
            this.compounds = compounds;
        }

        @Override
        public void run()
        {
            super.run();
            // The list goes to the table in the order given, which is why MatchCompoundsJob reuses
            // this command for its ranked list.
            context.getTable().list(compounds);
        }
    }
}
