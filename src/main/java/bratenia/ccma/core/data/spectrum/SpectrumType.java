package bratenia.ccma.core.data.spectrum;

/**
 * What a spectrum is shown as, by the code files store: the view's own spectrum (0) or an
 * overlay (2).
 */
public enum SpectrumType
{
    SPECTRUM(0), OVERLAY(2);

    private final int code;

    SpectrumType(int code)
    {
        this.code = code;
    }

    /**
     * Only codes 0 and 2 exist; any other code, 1 included, throws.
     */
    public static SpectrumType fromCode(int code)
    {
        for (SpectrumType type : values())
            if (type.code == code)
                return type;
        throw new IllegalArgumentException("no spectrum type " + code);
    }
}
