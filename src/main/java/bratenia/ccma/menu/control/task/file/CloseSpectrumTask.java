package bratenia.ccma.menu.control.task.file;

import bratenia.ccma.core.ui.dialogs.OptionDialog;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;
import bratenia.utils.threads.BackgroundRunner;

/**
 * Closes the spectrum; with unsaved changes it asks first whether to save them.
 */
public class CloseSpectrumTask extends Command
{
    /**
     * The dialog's answer is compared by reference with these constants, so the dialog must return
     * the very option object it was given.
     */
    static final String SAVE = "Save";
    static final String DISCARD = "Don't Save";
    static final String CANCEL = "Cancel";

    private final ProjectContext context;
    private final boolean ask;

    /**
     * @param ask whether to ask about unsaved changes
     */
    public CloseSpectrumTask(ProjectContext context, boolean ask)
    {
        super(false, false);
        this.context = context;
        this.ask = ask;
    }

    @Override
    public void run()
    {
        super.run();
        // With ask false the spectrum closes at once and any unsaved changes are dropped.
        if (ask && !confirmClose(context))
        {
            setCancelled(true);
            return;
        }
        // The undo history is cleared only after the close has finished.
        BackgroundRunner.runAndWait(() -> context.getState().close());
        context.clearHistory();
    }

    /**
     * Asks whether to save unsaved changes and saves when told to. Returns false when the user
     * cancelled (or saving did not happen), so the spectrum stays open.
     */
    public static boolean confirmClose(ProjectContext context)
    {
        SessionState state = context.getState();
        // With nothing open or nothing unsaved there is no question, and closing goes ahead.
        if (state.getSpectrum() == null || !state.isDirty())
            return true;
        Object answer = OptionDialog.showOptions(context.getOwnerWindow(), "Save the changes to the spectrum before closing it?",
                "Unsaved Changes", OptionDialog.WARNING, false, SAVE, DISCARD, CANCEL);
        // Save As is forced when the spectrum has no file yet or another program holds it. A
        // failed or declined save keeps the spectrum open.
        if (answer == SAVE)
            return SaveTask.save(context, state.getPath() == null || state.isCheckedOut());
        // Closing the dialog without a choice gives neither SAVE nor DISCARD, so the spectrum
        // stays open.
        return answer == DISCARD;
    }
}
