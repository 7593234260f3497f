/*
 * Wraps Objects.equals: two nulls are equal, a single null is not.
 */
package bratenia.utils;

import java.util.Objects;

public final class Equality
{
    private Equality()
    {
    }

    /** Null-safe equals. */
    public static boolean areEqual(Object a, Object b)
    {
        return Objects.equals(a, b);
    }
}
