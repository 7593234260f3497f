package bratenia.utils.tasks;

/**
 * Tells a running quadratic-programming fit whether the user cancelled it.
 */
public interface QpConstraints
{
    /**
     * Checked during the fit; true means the user has cancelled it.
     */
    boolean isCancelled();
}
