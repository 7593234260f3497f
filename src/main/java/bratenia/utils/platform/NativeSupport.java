package bratenia.utils.platform;

/**
 * Whether the native fast-math library is loaded. This build ships no native library, so the
 * fit always takes the ojAlgo path.
 */
public final class NativeSupport
{
    private NativeSupport()
    {
    }

    public static boolean isAvailable()
    {
        return false;
    }
}
