// STAND-IN: the licence activation service cannot be had here. This stand-in always answers
// "not activated"; nothing passes it.
package bratenia.ccma.application.activation;

/**
 * Stand-in for the licence activation service: the program is never activated.
 */
public final class Activation
{
    private static final Activation INSTANCE = new Activation();

    private Activation()
    {
    }

    public static Activation getInstance()
    {
        return INSTANCE;
    }

    /** The activation key; here always the text "not activated". */
    public Object getActivationKey()
    {
        return "not activated";
    }
}
