package bratenia.ccma.fileio.reader;

import bratenia.ccma.app.fileio.convert.ConverterState;

/**
 * The conversion state of the file being converted: at first the one read from the file, after
 * OK the one accepted.
 */
public final class SpectrumInfo
{
    /**
     * The object passed in is kept, not a copy; setState replaces it once the dialog's choice is
     * accepted.
     */
    private ConverterState state;

    public SpectrumInfo(ConverterState state)
    {
        this.state = state;
    }

    public ConverterState getState()
    {
        return state;
    }

    public void setState(ConverterState state)
    {
        this.state = state;
    }
}
