package bratenia.ccma.core.ui.files;

/**
 * The kinds of file the program's choosers offer, with their extension.
 */
public enum FileType
{
    /**
     * The extension without the dot, since the chooser's filter adds "*.".
     */
    CNX("cnx");

    private final String extension;

    FileType(String extension)
    {
        this.extension = extension;
    }

    /** The extension without the dot. */
    public String getExtension()
    {
        return extension;
    }
}
