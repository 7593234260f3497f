package bratenia.ccma.application;

import bratenia.ccma.application.os.WindowsUtils;
import bratenia.ccma.application.registry.ProjectRegistry;
import bratenia.ccma.application.registry.open.OpenOptions;
import bratenia.ccma.core.data.library.LibraryDatabase;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.control.task.ExitTask;
import bratenia.ccma.menu.control.task.file.OpenSpectrumTask;
import bratenia.utils.OsUtils;
import bratenia.utils.logging.Logger;

import java.nio.file.Paths;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * The Profiler as a JavaFX application: loads the compound library, opens the main window and
 * registers it with the suite, prints the environment report, starts the graphics crash detector
 * (and on Windows the Windows integration); the files named on the command line are opened.
 */
public class ProfilerApp extends Application
{
    private ProjectContext context;

    @Override
    public void start(Stage stage)
    {
        Logger.log("library: " + LibraryDatabase.getLibrary().getCompounds().length + " compounds");
        context = new ProjectContext(stage);
        context.build();
        // The close request is consumed so the window stays open; ExitTask decides whether and how
        // to quit.
        stage.setOnCloseRequest(e -> {
            e.consume();
            context.execute(new ExitTask(context));
        });
        // The registry gets context::execute so that it can run tasks in this window.
        ProjectRegistry.getInstance().started(AppType.PROFILER, context::execute);
        if (OsUtils.isWindows())
            WindowsUtils.initialize();
        stage.show();
        // ready runs only after the stage is shown.
        context.ready();
        EnvironmentReport.printReport();
        GraphicsCrashDetector.start();
        // Each unnamed argument is opened as a path, with one task per file.
        for (String arg : getParameters().getUnnamed())
            context.execute(new OpenSpectrumTask(context, new OpenOptions(Paths.get(arg))));
    }

    @Override
    public void stop()
    {
        GraphicsCrashDetector.stop();
        if (OsUtils.isWindows())
            WindowsUtils.suspendDde();
        ProjectRegistry.getInstance().stopped(AppType.PROFILER);
        // stop can run without a context when start failed early, hence the null checks.
        if (context != null && context.getMenuActions() != null)
            context.getMenuActions().unbind();
    }
}
