package bratenia.ccma.core.data.license;

import java.util.Locale;

/**
 * The build's licence key value: four groups of four hexadecimal digits separated by '-', such
 * as {@code 0000-0000-0000-0001}. It only names the build's key; it is no licence.
 */
public final class LicenseKey
{
    private final long value;

    private LicenseKey(long value)
    {
        this.value = value;
    }

    /** The key the text holds, or null when the text is not a key. */
    public static LicenseKey parse(String text)
    {
        // Exactly four groups of four hex digits, in either case; any other text, including null,
        // gives null.
        if (text == null || !text.matches("\\p{XDigit}{4}(-\\p{XDigit}{4}){3}"))
            return null;
        // Parsed unsigned, so keys starting with 8 to F still fit: FFFF-FFFF-FFFF-FFFF is stored
        // as -1.
        return new LicenseKey(Long.parseUnsignedLong(text.replace("-", ""), 16));
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof LicenseKey && ((LicenseKey) o).value == value;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(value);
    }

    @Override
    public String toString()
    {
        // Pads to 16 uppercase digits, so a key parsed from lowercase prints in uppercase; the
        // value 1 prints as 0000-0000-0000-0001.
        String hex = String.format(Locale.ROOT, "%016X", value);
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12);
    }
}
