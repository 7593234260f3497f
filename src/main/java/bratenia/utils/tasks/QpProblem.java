package bratenia.utils.tasks;

/**
 * Receives the progress of a running quadratic-programming fit.
 */
public interface QpProblem
{
    /**
     * ProgressCounter passes fractions from 0 to 1 here.
     */
    void setProgress(double fraction);
}
