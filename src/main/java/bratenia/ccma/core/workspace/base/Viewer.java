package bratenia.ccma.core.workspace.base;

/**
 * The part of a workspace context that draws its view.
 */
public interface Viewer
{
    /** Draws the view anew: now (true) or on the next FX pulse (false). */
    void update(boolean now);
}
