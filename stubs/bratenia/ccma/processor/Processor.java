package bratenia.ccma.processor;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.AppType;
import bratenia.ccma.application.launch.LauncherService;
import bratenia.ccma.application.registry.ProjectRegistry;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.utils.logging.Logger;
import bratenia.utils.threads.BackgroundRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * STAND-IN for the suite's Processor program, which cannot run here. It only takes the spectra
 * the Profiler sends it: each is written as a .cnx file into processor-inbox under the user
 * profile directory and reported in the log. While it runs it is registered with the
 * ProjectRegistry as the Processor, so the Profiler's "Send to Processor" is enabled.
 * Start the Profiler with it: {@code mvn -q -B compile exec:exec -Dexec.executable=java
 * -Dexec.args="-cp %classpath bratenia.ccma.processor.Processor a.cnx"}.
 */
public final class Processor
{
    private static boolean running;

    private Processor()
    {
    }

    /** Starts the stand-in, then the Profiler in the same process; the stand-in stops with it. */
    public static void main(String[] args)
    {
        start();
        LauncherService.main(args);
        stop();
    }

    /** Registers the stand-in as the running Processor (call on the FX thread once windows are up). */
    public static synchronized void start()
    {
        running = true;
        ProjectRegistry.getInstance().started(AppType.PROCESSOR, BackgroundRunner::runInBackground);
        Logger.log("Processor stand-in started");
    }

    public static synchronized void stop()
    {
        running = false;
        ProjectRegistry.getInstance().stopped(AppType.PROCESSOR);
    }

    /** Takes a spectrum with its profile; returns the file in the inbox it was written to. */
    public static synchronized Path receive(Spectrum spectrum, IdealTransforms profile, String name) throws IOException
    {
        if (!running)
            throw new IOException("the Processor is not running");
        Path inbox = Files.createDirectories(AppPaths.getUserProfileDir().resolve("processor-inbox"));
        String base = name.replaceAll("\\.cnx$", "");
        Path file = inbox.resolve(base + ".cnx");
        for (int i = 2; Files.exists(file); i++)
            file = inbox.resolve(base + "-" + i + ".cnx");
        CnxFiles.write(file, spectrum, profile);
        Logger.log("Processor stand-in received " + name + " (" + spectrum.getPointCount() + " points, "
                + (profile == null ? 0 : profile.getCount()) + " profiled compounds) as " + file);
        return file;
    }
}
