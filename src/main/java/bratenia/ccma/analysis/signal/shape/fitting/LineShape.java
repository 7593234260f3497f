package bratenia.ccma.analysis.signal.shape.fitting;

/**
 * A Lorentzian line on a point axis, given by its area, its centre and its amplitude: the height
 * of the line scaled to unit area, 1/(pi hw) for the half width hw.
 */
public final class LineShape
{
    private final double area;
    private final double center;
    private final double amplitude;

    private LineShape(double area, double center, double amplitude)
    {
        this.area = area;
        this.center = center;
        this.amplitude = amplitude;
    }

    /**
     * @param area the line's area (intensity x points)
     * @param center the centre in points
     * @param amplitude the height per unit area, in 1/points
     */
    public static LineShape create(double area, double center, double amplitude)
    {
        return new LineShape(area, center, amplitude);
    }

    public double valueAt(double point)
    {
        // pi times amplitude is 1/hw, so x is the distance from the centre in half widths.
        double x = Math.PI * amplitude * (point - center);
        // At the centre this is area times amplitude, the line's height; one half width away (x =
        // 1) it is half that.
        return area * amplitude / (1.0 + x * x);
    }
}
