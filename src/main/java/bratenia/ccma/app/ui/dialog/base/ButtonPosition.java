package bratenia.ccma.app.ui.dialog.base;

/**
 * Where a dialog's extra button goes: at the left of the button bar.
 */
public enum ButtonPosition
{
    /**
     * The only position, so an extra button always goes at the left.
     */
    CUSTOM_LEFT
}
