package bratenia.ccma.app.fileio.convert;

import bratenia.ccma.core.data.spectrum.Experiment;
import bratenia.ccma.core.model.spectrum.Reference;

import java.util.Map;

/**
 * What a vendor file reader read, turned into the data of a spectrum. A processed spectrum is used
 * as it is; a FID is zero filled, line broadened, Fourier transformed and phased as a
 * ConverterState asks. Either is then calibrated: the state's reference ppm becomes 0 ppm and
 * the DSS reference sits there, and the width at half height of its line is the line width.
 * <p>
 * A FID's complex points are taken to turn as exp(+i 2 pi nu t), nu the offset from the carrier
 * in Hz, so that a positive nu lies at higher ppm.
 */
public final class SpectrumLoader
{
    /** How far from its calibrated position, in ppm, the reference line is looked for. */
    private static final double REFERENCE_WINDOW = 0.05;

    private final double[] real;
    private final double[] imag;
    private final double firstPpm;
    private final double lastPpm;
    private final double sweepWidth;
    private final double frequency;
    private final double groupDelay;
    private final ConverterState fileState;

    private SpectrumLoader(double[] real, double[] imag, double firstPpm, double lastPpm, double sweepWidth,
            double frequency, double groupDelay, ConverterState fileState)
    {
        this.real = real;
        this.imag = imag;
        this.firstPpm = firstPpm;
        this.lastPpm = lastPpm;
        this.sweepWidth = sweepWidth;
        this.frequency = frequency;
        this.groupDelay = groupDelay;
        this.fileState = fileState;
    }

    /**
     * A processed spectrum whose first point lies at firstPpm and last at lastPpm (either order).
     */
    public static SpectrumLoader spectrum(double[] data, double firstPpm, double lastPpm, double frequency,
            ConverterState fileState)
    {
        // Points are kept from high to low ppm. An ascending file is reversed on a copy, so the
        // caller's array stays as given.
        if (firstPpm < lastPpm)
        {
            data = data.clone();
            for (int i = 0, j = data.length - 1; i < j; i++, j--)
            {
                double t = data[i];
                data[i] = data[j];
                data[j] = t;
            }
        }
        // Sweep width and group delay are 0 because only FIDs use them, in transform.
        return new SpectrumLoader(data, null, Math.max(firstPpm, lastPpm), Math.min(firstPpm, lastPpm), 0.0,
                frequency, 0.0, fileState);
    }

    /**
     * A FID sampled at sweepWidth Hz with its carrier at carrierPpm; groupDelay is the digital
     * filter's delay in points (0 when none).
     */
    public static SpectrumLoader fid(double[] real, double[] imag, double sweepWidth, double carrierPpm,
            double frequency, double groupDelay, ConverterState fileState)
    {
        // Hz over MHz gives ppm. E.g. 6000 Hz at 600 MHz: half is 5 ppm, so a carrier at 4.7 spans
        // 9.7 to -0.3 ppm.
        double half = sweepWidth / 2.0 / frequency;
        return new SpectrumLoader(real, imag, carrierPpm + half, carrierPpm - half, sweepWidth, frequency, groupDelay,
                fileState);
    }

    /** The smallest power of two not below n. */
    public static int powerOfTwo(int n)
    {
        // n - 1 keeps exact powers: 1024 gives highestOneBit(1023) << 1 = 1024, and 1000 gives 512
        // << 1 = 1024.
        return Math.max(1, Integer.highestOneBit(Math.max(1, n - 1)) << 1);
    }

    public boolean isFid()
    {
        return imag != null;
    }

    /** The number of points read (complex points of a FID). */
    public int getPointCount()
    {
        return real.length;
    }

    /** The state that converts the file as it says. */
    public ConverterState getFileState()
    {
        return fileState;
    }

    /**
     * Converts what was read with the given state.
     */
    public Experiment load(ConverterState state)
    {
        double[] data = real;
        double start = firstPpm;
        double end = lastPpm;
        if (isFid())
        {
            int n = state.getZeroFill();
            // The sweep width in ppm spread over the n zero-filled points.
            double step = sweepWidth / n / frequency;
            data = transform(n, state);
            // Point i holds bin n/2 - 1 - i and bin 0 lies at the carrier, the middle of the
            // range. E.g. n = 8 runs from 3 steps above the carrier to 4 below.
            start = (firstPpm + lastPpm) / 2.0 + (n / 2 - 1) * step;
            end = start - (n - 1) * step;
        }
        // Needs at least two points; start lies above end for both kinds of data.
        double ppmPerPoint = (start - end) / (data.length - 1);
        double shift = state.getReferencePpm();
        // The position, in points from the first, of the state's reference ppm, which becomes 0
        // ppm. E.g. start 10, reference 0.02, 0.001 ppm per point: 9980.
        Reference reference = new Reference((start - shift) / ppmPerPoint, state.getReferenceAmount());
        // 0.05 ppm rounded up to whole points: 50 points either side at 0.001 ppm per point.
        double width = halfHeightWidth(data, reference.getPosition(), (int) Math.ceil(REFERENCE_WINDOW / ppmPerPoint));
        // The axis moves so the reference sits at 0 ppm. The width goes from points to ppm to Hz,
        // or is 1.0 when no line was found. The copy keeps this loader's array apart from the
        // Experiment, so load can run again.
        return new Experiment(data.clone(), start - shift, end - shift, frequency, 1.0,
                width > 0 ? width * ppmPerPoint * frequency : 1.0, reference, Map.of());
    }

    /**
     * The full width at half height, in points, of the highest line within window points of the
     * position; 0 where no line lies there whole in the data.
     */
    private static double halfHeightWidth(double[] data, double position, int window)
    {
        // The window is clamped to the data; from > to only when the position lies beyond it.
        int from = Math.max(0, (int) Math.floor(position) - window);
        int to = Math.min(data.length - 1, (int) Math.ceil(position) + window);
        if (from > to)
            return 0;
        int top = from;
        for (int i = from; i <= to; i++)
            top = data[i] > data[top] ? i : top;
        double half = data[top] / 2.0;
        int left = top;
        int right = top;
        // Walk out from the top while above half height; the walks stop at the array's ends.
        while (left > 0 && data[left] > half)
            left--;
        while (right < data.length - 1 && data[right] > half)
            right++;
        // 0 for a top at or below zero, or a line that has not fallen to half height before an
        // end.
        if (half <= 0 || data[left] > half || data[right] > half)
            return 0;
        // Each side interpolates linearly between the last point above half and the first at or
        // below it. E.g. 4, 10, 4: half is 5, each side sits 1/6 point inside, width 2 - 1/3 ≈
        // 1.67 points.
        return right - (half - data[right]) / (data[right - 1] - data[right])
                - left - (half - data[left]) / (data[left + 1] - data[left]);
    }

    /** Apodizes, zero fills, transforms and phases the FID; the first point is the highest ppm. */
    private double[] transform(int n, ConverterState state)
    {
        // The radix-2 fft handles only powers of two.
        if (Integer.bitCount(n) != 1)
            throw new IllegalArgumentException("zero filling must be a power of two: " + n);
        double[] re = new double[n];
        double[] im = new double[n];
        // Points past n are dropped; past the FID's end the arrays stay 0, which is the zero
        // filling.
        for (int t = 0; t < Math.min(n, real.length); t++)
        {
            // exp(-pi lb t) widens each line by lb Hz at half height; t / sweepWidth is the time
            // of point t in seconds.
            double w = Math.exp(-Math.PI * state.getLineBroadening() * t / sweepWidth);
            re[t] = real[t] * w;
            im[t] = imag[t] * w;
        }
        fft(re, im);
        double[] out = new double[n];
        for (int i = 0; i < n; i++)
        {
            // i runs from bin n/2 - 1 down to -n/2 so ppm falls along out; negative bins wrap to f
            // + n.
            int f = n / 2 - 1 - i;
            int k = (f + n) % n;
            // Phase 0 plus a phase 1 share growing with i, plus 2 pi f groupDelay / n, which
            // undoes the linear phase of a FID delayed by groupDelay points.
            double phi = Math.toRadians(state.getPhase0() + state.getPhase1() * i / n) + 2 * Math.PI * f * groupDelay / n;
            // The real part of the bin after turning it by phi.
            out[i] = re[k] * Math.cos(phi) - im[k] * Math.sin(phi);
        }
        return out;
    }

    /** In-place radix-2 discrete Fourier transform, exp(-i 2 pi k m / n). */
    private static void fft(double[] re, double[] im)
    {
        int n = re.length;
        // Bit-reversal order: j counts with reversed bits, and the test i < j swaps each pair
        // once.
        for (int i = 1, j = 0; i < n; i++)
        {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1)
                j ^= bit;
            j ^= bit;
            if (i < j)
            {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        // Butterflies over doubling lengths, with twiddle factors exp(-i 2 pi k / len).
        for (int len = 2; len <= n; len <<= 1)
        {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len)
            {
                for (int k = 0; k < len / 2; k++)
                {
                    double c = Math.cos(angle * k);
                    double s = Math.sin(angle * k);
                    int a = i + k;
                    int b = a + len / 2;
                    double xr = re[b] * c - im[b] * s;
                    double xi = re[b] * s + im[b] * c;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
