/*
 * Needs an open spectrum and a Processor that the registry reports as available. It passes new
 * Spectrum and IdealTransforms objects built from the session's, with a display name, to
 * Processor.receive, then reports where the Processor kept them. Both failed checks and any
 * IOException from receive end in an error alert and a cancelled command, and the IOException is
 * also logged.
 */
package bratenia.ccma.menu.control.task;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.registry.ProjectRegistry;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.session.SessionState;
import bratenia.ccma.processor.Processor;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Hands a copy of the spectrum with its profile to the suite's Processor, when it is running.
 */
public final class SendToProcessorTask extends Command
{
    private static final String TITLE = "Send to " + AppType.PROCESSOR.getDisplayName();

    private final ProjectContext context;

    public SendToProcessorTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        SessionState state = context.getState();
        // A missing spectrum gets the same not-running message as an absent Processor.
        if (state.getSpectrum() == null || !ProjectRegistry.getInstance().isAvailable(AppType.PROCESSOR))
        {
            Alerts.show(context.getOwnerWindow(), "The Processor is not running.", TITLE, Alerts.ERROR, true);
            setCancelled(true);
            return;
        }
        // The name is the last element of the session path, so a path ending in folder/sample1
        // gives sample1; an unsaved session is called untitled.
        String name = state.getPath() == null ? "untitled" : state.getPath().getFileName().toString();
        try
        {
            // New objects built from the session's spectrum and transforms are passed, not the
            // session's own instances.
            Path kept = Processor.receive(new Spectrum(state.getSpectrum()), new IdealTransforms(state.getTransforms()), name);
            Alerts.show(context.getOwnerWindow(), name + " was sent to the Processor (" + kept + ").", TITLE, Alerts.INFORMATION, true);
        }
        catch (IOException e)
        {
            Logger.log("cannot send " + name + " to the Processor", e);
            Alerts.show(context.getOwnerWindow(), name + " could not be sent: " + e.getMessage(), TITLE, Alerts.ERROR, true);
            setCancelled(true);
        }
    }
}
