package bratenia.ccma.menu.control;

import bratenia.ccma.core.model.profile.compound.Compound;

/**
 * ColorRegistry calls these through BackgroundRunner.run, which the registry documents as the FX
 * thread.
 */
public interface ColorRegistryListener
{
    /** The compounds' colours were made anew (a profile was opened or changed). */
    void registryChanged();

    /** The registry was emptied (the spectrum was closed). */
    void registryCleared();

    /** One compound's colour or display changed. */
    void compoundChanged(Compound compound, boolean displayed);
}
