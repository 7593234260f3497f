package bratenia.ccma.analysis.signal.shape.fitting;

/**
 * Renders fitted line shapes onto point arrays.
 */
public final class LineShapeFitter
{
    private final LineShape[] shapes;

    public LineShapeFitter(LineShape[] shapes)
    {
        // A copy, so later changes to the caller's array do not change what is rendered.
        this.shapes = shapes.clone();
    }

    /**
     * Writes the sum of the shapes at each point into every row of out, in place.
     *
     * @param accumulate whether the sum is added to the rows' values (else it replaces them)
     */
    public void fit(boolean accumulate, double[][] out)
    {
        for (double[] row : out)
        {
            for (int p = 0; p < row.length; p++)
            {
                double sum = accumulate ? row[p] : 0.0;
                for (LineShape shape : shapes)
                    sum += shape.valueAt(p);
                row[p] = sum;
            }
        }
    }
}
