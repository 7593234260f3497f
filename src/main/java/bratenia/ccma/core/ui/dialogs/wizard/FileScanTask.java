/*
 * Walks the chosen paths as a stoppable, blocking wizard step task and collects the regular files
 * that the filter accepts into a sorted set. execute() checks isCancelled() between entries, so a
 * Stop ends the scan early, and getMatchingFiles() hands out what was gathered.
 */
package bratenia.ccma.core.ui.dialogs.wizard;

import bratenia.ccma.core.ui.dialogs.progress.ProgressDisplay;
import bratenia.utils.files.ExtensionFilter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Finds the files that pass a filter among chosen files and folders (folders with their
 * subfolders); it can be stopped.
 */
public abstract class FileScanTask extends StepTask
{
    private final Path[] files;
    private final ExtensionFilter filter;
    /**
     * A TreeSet keeps the results sorted and holds a file once, even when it is chosen directly
     * and also found inside a chosen folder.
     */
    private final Set<Path> matching = new TreeSet<>();

    protected FileScanTask(WizardStep step, Path[] files, ExtensionFilter filter)
    {
        super(step, ProgressDisplay.Mode.INDETERMINATE, true, true);
        // The array is copied so that later changes to the caller's array do not alter the scan.
        this.files = files.clone();
        this.filter = filter;
    }

    @Override
    protected void execute() throws IOException
    {
        for (Path file : files)
        {
            if (Files.isDirectory(file))
            {
                // Files.walk also yields the folder itself and its subfolders, and add() drops
                // these because they are not regular files. Try-with-resources closes the stream,
                // and an IOException from the walk ends execute().
                try (Stream<Path> walk = Files.walk(file))
                {
                    for (Iterator<Path> it = walk.iterator(); it.hasNext() && !isCancelled();)
                        add(it.next());
                }
            }
            else
            {
                add(file);
            }
            if (isCancelled())
                return;
        }
    }

    private void add(Path file)
    {
        if (Files.isRegularFile(file) && filter.accept(file))
            matching.add(file);
    }

    /** The files found that pass the filter. */
    public Set<Path> getMatchingFiles()
    {
        return matching;
    }
}
