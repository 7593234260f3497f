package bratenia.ccma.core.ui.dialogs.wizard;

import bratenia.ccma.core.ui.layout.UiScale;
import bratenia.ccma.core.ui.panes.status.Severity;
import bratenia.ccma.core.ui.panes.status.SpectrumInfo;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.layout.StackPane;

/**
 * One page of a wizard. It says whether it is complete (the wizard may go on), whether it
 * applies to the model's current state (otherwise the wizard skips it), and its status message.
 */
public abstract class WizardStep extends StackPane
{
    private final Wizard wizard;
    private final String title;
    private final List<StepStateListener> stateListeners = new ArrayList<>();
    private boolean complete;
    private boolean applicable = true;
    /**
     * The count of this step's queued or running tasks; above zero the step is busy.
     */
    private int tasks;
    private SpectrumInfo status;

    protected WizardStep(String id, Wizard wizard, String title)
    {
        setId(id);
        this.wizard = wizard;
        this.title = title;
        setPadding(new Insets(UiScale.scale(1)));
    }

    /** Called when the wizard closes. */
    protected void dispose()
    {
    }

    /** Called when the wizard closes (Finish or Cancel) while this step shows. */
    protected void onLeave()
    {
    }

    public Wizard getWizard()
    {
        return wizard;
    }

    /** The title, in FormattedText markup. */
    public String getTitle()
    {
        return title;
    }

    public boolean isComplete()
    {
        return complete;
    }

    public void setComplete(boolean complete)
    {
        this.complete = complete;
        // Each setter refreshes the wizard, so its buttons follow at once.
        wizard.refresh();
    }

    public boolean isApplicable()
    {
        return applicable;
    }

    public void setApplicable(boolean applicable)
    {
        this.applicable = applicable;
        wizard.refresh();
    }

    /** Whether a task of this step is running. */
    public boolean isBusy()
    {
        return tasks > 0;
    }

    void taskCounted(int change)
    {
        tasks += change;
        // Iterates a copy, so listeners may remove themselves while being called.
        new ArrayList<>(stateListeners).forEach(StepStateListener::stateChanged);
        wizard.refresh();
    }

    public void setStatus(String text, Severity severity)
    {
        // Builds a new message each time; setStatusMessage(null) clears it.
        setStatusMessage(new SpectrumInfo(text, severity));
    }

    /** The message shown under the step; null shows none. */
    public void setStatusMessage(SpectrumInfo message)
    {
        status = message;
        wizard.refresh();
    }

    public SpectrumInfo getStatusMessage()
    {
        return status;
    }

    public void addStateListener(StepStateListener listener)
    {
        stateListeners.add(listener);
    }

    public void removeStateListener(StepStateListener listener)
    {
        stateListeners.remove(listener);
    }
}
