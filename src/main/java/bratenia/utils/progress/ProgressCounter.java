package bratenia.utils.progress;

import bratenia.utils.tasks.QpProblem;

/**
 * Counts the steps of work done and reports each as the fraction done of the total.
 */
public class ProgressCounter
{
    private final QpProblem progress;
    private final int total;
    private int done;

    public ProgressCounter(QpProblem progress, int total)
    {
        this.progress = progress;
        this.total = total;
    }

    /** One more step is done. */
    public void advance()
    {
        done++;
        // A total of zero or less reports done at once, and extra steps stay at 1.0. Example: with
        // a total of 4, the third step reports 0.75.
        progress.setProgress(total > 0 ? Math.min(1.0, (double) done / total) : 1.0);
    }
}
