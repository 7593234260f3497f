package bratenia.ccma.core.app.menu;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.peaks.refs.Peak;
import bratenia.ccma.core.ui.command.action.Action;
import bratenia.ccma.core.ui.command.action.ActionBuilder;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.session.SessionState;

import java.util.Set;
import java.util.function.Consumer;

/**
 * What every window's menu actions share: listing and matching library compounds, selecting the
 * first or second peak of the session's peak model, and a refresh of the enabled states on every change of the
 * session.
 */
public abstract class BaseMenuActions
{
    private final ProjectContext context;
    /**
     * One listener instance, so that unbind removes exactly the one added in the constructor.
     */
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
        // Index 0 is the first peak and index 1 the second.
        firstPeakAction = ActionBuilder.create().text("Select First Peak").hotKey("shortcut+1").onAction(e -> selectPeak(0)).build();
        secondPeakAction = ActionBuilder.create().text("Select Second Peak").hotKey("shortcut+2").onAction(e -> selectPeak(1)).build();
        // The actions follow the session from here on until unbind is called.
        context.getState().addChangeListener(stateListener);
    }

    /** Selects a peak (cluster) of the session's peak model: the view shows it and a following fit uses its region. */
    private void selectPeak(int index)
    {
        PeakModel model = context.getState().getPeakModel();
        // Nothing happens without a peak model, or when the model has too few peaks.
        if (model != null && index < model.getPeakCount())
            context.getState().setSelectedPeaks(Set.of(new Peak(model.getCompound(), index)));
    }

    /** Sets the enabled state of every action from the session. */
    protected void refresh()
    {
        SessionState state = context.getState();
        // Both actions need a loaded session that has a spectrum.
        boolean spectrumLoaded = state.isLoaded() && state.getSpectrum() != null;
        sharedListCompoundsAction.setEnabled(spectrumLoaded);
        sharedMatchCompoundsAction.setEnabled(spectrumLoaded);
    }

    /** Stops following the session. */
    public void unbind()
    {
        context.getState().removeChangeListener(stateListener);
    }
}
