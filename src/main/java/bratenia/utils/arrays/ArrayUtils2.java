/*
 * Small helpers over double arrays.
 */
package bratenia.utils.arrays;

import java.util.Arrays;

public final class ArrayUtils2
{
    private ArrayUtils2()
    {
    }

    public static void fill(double[] array, double value)
    {
        Arrays.fill(array, value);
    }

    public static double sum(double[] array)
    {
        // An empty array sums to 0.0; values are added in index order.
        double sum = 0.0;
        for (double v : array)
            sum += v;
        return sum;
    }
}
