package bratenia.ccma.core.model.peaks;

import bratenia.ccma.analysis.data.peaks.PeakGroup;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Reference;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ShiftUnit;
import bratenia.utils.ranges.Region2;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * One compound's library clusters placed on a spectrum under a profile's transforms. Each line is
 * a Lorentzian of the spectrum's line width; a proton at the reference's concentration is as tall
 * as one ninth of the reference signal.
 */
public class PeakModel implements ShiftedPeak, RegionSource, PeakGroup
{
    /** How many line widths beyond its outer lines a cluster's region reaches. */
    static final double TAIL = 10.0;

    /** A library cluster: its centre in ppm, its proton count and its lines. */
    public static final class Cluster
    {
        final double centre;
        final double protons;
        final double[] offsets;
        final double[] intensities;

        /**
         * @param offsets the lines' offsets from the centre in Hz
         * @param intensities the lines' relative intensities; they are scaled to sum to one
         */
        public Cluster(double centre, double protons, double[] offsets, double[] intensities)
        {
            // Lines are normalised to sum to one, so a cluster's area depends on its protons
            // alone. Example: 1, 2, 1 becomes 0.25, 0.5, 0.25. All zeros give 0/0 = NaN.
            double sum = 0.0;
            for (double v : intensities)
                sum += v;
            this.centre = centre;
            this.protons = protons;
            // Copied, so later changes to the caller's array do not move lines.
            this.offsets = offsets.clone();
            this.intensities = new double[intensities.length];
            for (int i = 0; i < intensities.length; i++)
                this.intensities[i] = intensities[i] / sum;
        }

        public double getCentre()
        {
            return centre;
        }

        public double getProtons()
        {
            return protons;
        }

        public double[] getOffsets()
        {
            // Returns copies, so callers cannot change a cluster.
            return offsets.clone();
        }

        public double[] getIntensities()
        {
            return intensities.clone();
        }
    }

    private final Compound compound;
    private final List<Cluster> clusters;
    private Spectrum spectrum;
    private IdealTransforms transforms;
    /**
     * Zero until set, and perProton scales with it, so a new model draws nothing.
     */
    private Concentration concentration = Concentration.of(0.0);

    public PeakModel(Compound compound, List<Cluster> clusters)
    {
        this.compound = compound;
        // List.copyOf gives an unmodifiable list and throws on null elements, so getClusters can
        // hand it out as is.
        this.clusters = List.copyOf(clusters);
    }

    /**
     * Shares the clusters, spectrum and transforms with the other model; only the fields
     * themselves are separate.
     */
    public PeakModel(PeakModel other)
    {
        this.compound = other.compound;
        this.clusters = other.clusters;
        this.spectrum = other.spectrum;
        this.transforms = other.transforms;
        this.concentration = other.concentration;
    }

    public Compound getCompound()
    {
        return compound;
    }

    public String getName()
    {
        return compound.getName();
    }

    public List<Cluster> getClusters()
    {
        return clusters;
    }

    /**
     * Counts clusters; getPeakCount(int) counts lines.
     */
    public int getPeakCount()
    {
        return clusters.size();
    }

    /** A model holds one compound (index 0); as a PeakGroup its peaks are its lines, cluster by cluster. */
    public int getCompoundCount()
    {
        return 1;
    }

    @Override
    public int getPeakCount(int compoundIndex)
    {
        // compoundIndex is not read: the result is the line count over all clusters.
        return clusters.stream().mapToInt(c -> c.offsets.length).sum();
    }

    /** A line's area in reference protons: its share of the cluster's protons at the relative concentration. */
    public double getArea(int compound, int peak)
    {
        // Example: a 2-proton cluster, line share 0.5, 1 mM and a reference of 0.5 mM give 2 * 0.5
        // * 1 / 0.5 = 2.
        int[] at = line(peak);
        Cluster c = clusters.get(at[0]);
        return c.protons * c.intensities[at[1]] * concentration.getValue() / spectrum.getReference().getAmount();
    }

    /** A line's height in 1/Hz scaled to unit area: 1/(pi hw), hw half the spectrum's line width. */
    public double getAmplitude(int compound, int peak)
    {
        // The line width is the full width at half height, so hw = lineWidth / 2 and 1/(pi hw) =
        // 2/(pi lineWidth). Example: 1 Hz gives 0.637. Every line has the same value.
        return 2.0 / (Math.PI * spectrum.getLineWidth());
    }

    /** A line's shifted centre in ppm. */
    public double getCenter(int compound, int peak)
    {
        int[] at = line(peak);
        // Hz divided by the frequency in MHz is ppm. Example: 7 Hz at 600 MHz is 0.0117 ppm.
        return getCentre(at[0], true) + clusters.get(at[0]).offsets[at[1]] / spectrum.getFrequency();
    }

    /** The cluster and the line within it of a line counted over all clusters. */
    private int[] line(int peak)
    {
        int cluster = 0;
        while (peak >= clusters.get(cluster).offsets.length)
            peak -= clusters.get(cluster++).offsets.length;
        return new int[] { cluster, peak };
    }

    public Spectrum getSpectrum()
    {
        return spectrum;
    }

    public void setSpectrum(Spectrum spectrum)
    {
        this.spectrum = spectrum;
    }

    /** Places the model under the transforms: it takes their concentration and shifts. */
    public void setTransforms(IdealTransforms transforms)
    {
        this.transforms = transforms;
        // The concentration is read once here, so a later change in the transforms is seen only
        // after another call. Shifts are read on every getCentre. Null transforms throw here.
        this.concentration = transforms.getConcentration(compound);
    }

    public Concentration getConcentration()
    {
        return concentration;
    }

    public void setConcentration(Concentration concentration)
    {
        this.concentration = concentration;
    }

    public Reference getReference()
    {
        return spectrum.getReference();
    }

    /** The cluster's centre in ppm, shifted by the transforms when shifted is true. */
    public double getCentre(int cluster, boolean shifted)
    {
        // With no transforms the shifted centre is the library centre.
        double shift = shifted && transforms != null ? transforms.getShift(compound, cluster) : 0.0;
        return clusters.get(cluster).centre + shift;
    }

    @Override
    public Region2 getShiftRange(int regionIndex, boolean shifted)
    {
        Cluster c = clusters.get(regionIndex);
        double centre = getCentre(regionIndex, shifted);
        // Starting at 0 keeps the centre inside the region even when all offsets lie on one side.
        double low = 0.0;
        double high = 0.0;
        for (double offset : c.offsets)
        {
            low = Math.min(low, offset);
            high = Math.max(high, offset);
        }
        // The tail is in Hz like the offsets. Example: offsets -7..7 Hz, 1 Hz width, 600 MHz give
        // centre -0.0283 to +0.0283 ppm.
        double tail = TAIL * spectrum.getLineWidth();
        return new Region2(centre + (low - tail) / spectrum.getFrequency(), centre + (high + tail) / spectrum.getFrequency());
    }

    @Override
    public Region2 getRegion(int peakId, boolean shifted)
    {
        return getShiftRange(peakId, shifted);
    }

    /** Hands every spectrum point of one cluster's region to the consumer. */
    public void forEachPoint(int index, IntConsumer consumer)
    {
        Region2 pts = new Region2(spectrum.ppmToPoint(getShiftRange(index, true).getMin()),
                spectrum.ppmToPoint(getShiftRange(index, true).getMax()));
        // Only whole points inside the region are used, clamped to the spectrum. A region off the
        // spectrum calls the consumer never.
        int from = Math.max(0, (int) Math.ceil(pts.getMin()));
        int to = Math.min(spectrum.getPointCount() - 1, (int) Math.floor(pts.getMax()));
        for (int p = from; p <= to; p++)
            consumer.accept(p);
    }

    /** The model's intensity at a point of the spectrum, from every shifted cluster. */
    public double valueAt(int point)
    {
        return valueAt(point, true);
    }

    /** The model's intensity at a point, with the clusters shifted or at their library positions. */
    public double valueAt(int point, boolean shifted)
    {
        double sum = 0.0;
        for (int k = 0; k < clusters.size(); k++)
            sum += clusterValueAt(k, point, shifted);
        return sum;
    }

    /** One cluster's intensity at a point of the spectrum. */
    public double clusterValueAt(int cluster, int point, boolean shifted)
    {
        Cluster c = clusters.get(cluster);
        // Example: reference height 900, 1 mM against a 0.5 mM reference gives 900 / 9 * 2 = 200
        // per proton at a line's peak.
        double perProton = spectrum.getReferenceHeight() / Reference.PROTONS
                * concentration.getValue() / spectrum.getReference().getAmount();
        // Example: a 1 Hz width at 0.5 points per Hz is a half width of 0.25 points.
        double halfWidth = spectrum.getLineWidth() * spectrum.pointsPerHz() / 2.0;
        double centre = spectrum.convert(ShiftUnit.PPM, ShiftUnit.PTS, getCentre(cluster, shifted));
        double value = 0.0;
        for (int i = 0; i < c.offsets.length; i++)
        {
            // Points run from high ppm to low, so a positive Hz offset (higher ppm) is subtracted
            // in points.
            double x = (point - (centre - c.offsets[i] * spectrum.pointsPerHz())) / halfWidth;
            // Height 1 at the line's centre, 1/2 at x = ±1, that is half a line width away.
            value += c.intensities[i] / (1.0 + x * x);
        }
        return perProton * c.protons * value;
    }
}
