package bratenia.ccma.core.app.menu;

import bratenia.ccma.core.ui.command.action.Action;
import bratenia.ccma.core.ui.command.action.ActionBuilder;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.control.task.JobRunner;
import bratenia.ccma.menu.control.task.fit.SnapJob;
import bratenia.ccma.menu.session.SessionState;

import java.util.function.Consumer;

/**
 * What every window's menu actions share: listing and matching library compounds, snapping on a
 * compound's first or second peak, and a refresh of the enabled states on every change of the
 * session.
 */
public abstract class BaseMenuActions
{
    private final ProjectContext context;
    private final Consumer<Object> stateListener = change -> refresh();

    public final Action sharedListCompoundsAction = ActionBuilder.create()
            .text("List Library Compounds")
            .iconPath("/graphics/icons/common/24x24/select.all.png")
            .hotKey("shortcut+L")
            .build();

    public final Action sharedMatchCompoundsAction = ActionBuilder.create()
            .text("Match Library Compounds")
            .iconPath("/graphics/icons/profiler/24x24/location.filter.png")
            .hotKey("shortcut+M")
            .build();

    public final Action firstPeakAction;
    public final Action secondPeakAction;

    protected BaseMenuActions(ProjectContext context)
    {
        this.context = context;
        firstPeakAction = ActionBuilder.create().text("Snap on First Peak").hotKey("shortcut+1")
                .onAction(e -> context.execute(new JobRunner(context, SnapJob.onPeak(context, 0)))).build();
        secondPeakAction = ActionBuilder.create().text("Snap on Second Peak").hotKey("shortcut+2")
                .onAction(e -> context.execute(new JobRunner(context, SnapJob.onPeak(context, 1)))).build();
        context.getState().addChangeListener(stateListener);
    }

    /** Sets the enabled state of every action from the session. */
    protected void refresh()
    {
        SessionState state = context.getState();
        boolean spectrumLoaded = state.isLoaded() && state.getSpectrum() != null;
        sharedListCompoundsAction.setEnabled(spectrumLoaded);
        sharedMatchCompoundsAction.setEnabled(spectrumLoaded);
    }

    /** Stops following the session. */
    public void unbind2()
    {
        context.getState().removeChangeListener(stateListener);
    }
}
