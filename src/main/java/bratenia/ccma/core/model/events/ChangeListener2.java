package bratenia.ccma.core.model.events;

/**
 * Told that a model changed; it receives the model.
 */
@FunctionalInterface
public interface ChangeListener2
{
    /**
     * The model arrives as a plain Object, so a listener must know what it listens to.
     */
    void changed(Object model);
}
