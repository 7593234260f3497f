package bratenia.ccma.core.regions;

import bratenia.ccma.application.prefs.Preferences;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.ShiftUnit;
import bratenia.utils.ranges.Region2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Regions of a spectrum: unit conversion, the regions its metadata excludes, and the text form of
 * a region list ("0.5-4.3, 6.5-11.0").
 */
public final class RegionUtils
{
    /**
     * A range is two decimals, each optionally negative, with '-' between them and spaces allowed
     * around it. "-1.5 - -0.5", ".5" and "5." match; exponents do not.
     */
    private static final Pattern RANGE = Pattern.compile("\\s*(-?\\d+(?:\\.\\d*)?|-?\\.\\d+)\\s*-\\s*(-?\\d+(?:\\.\\d*)?|-?\\.\\d+)\\s*");

    private RegionUtils()
    {
    }

    public static Region2 convertUnits(Region2 region, ShiftUnit from, ShiftUnit to, Spectrum spectrum)
    {
        return new Region2(spectrum.convert(from, to, region.getStart()), spectrum.convert(from, to, region.getEnd()));
    }

    /** The regions the spectrum's metadata excludes, in ppm, in a list the caller may add to. */
    public static Collection<Region2> getExcludedRegions(Spectrum spectrum)
    {
        // Metadata that does not parse gives an empty list, the same as no metadata.
        Region2[] regions = parse(spectrum.getMetadata(Spectrum.EXCLUDED_REGIONS), Region2.DEFAULT);
        // A new list, so that getFitExcludedRegions can add the preference's regions to it.
        List<Region2> list = new ArrayList<>();
        if (regions != null)
            Collections.addAll(list, regions);
        return list;
    }

    /** The regions left out of a fit: the spectrum's excluded regions and the fit preference's. */
    public static Collection<Region2> getFitExcludedRegions(Spectrum spectrum)
    {
        Collection<Region2> regions = getExcludedRegions(spectrum);
        // Preference text that does not parse is skipped, and the spectrum's regions are still
        // returned.
        Region2[] preferred = parse(Preferences.getString("profiler.conclinearfit.excludedregions"), Region2.DEFAULT);
        if (preferred != null)
            Collections.addAll(regions, preferred);
        return regions;
    }

    /**
     * Parses a comma-separated list of from-to ranges; blank text is an empty list. Returns null
     * when the text is not such a list or a range leaves the format region.
     */
    public static Region2[] parse(String text, Region2 format)
    {
        // Blank text gives an empty array rather than null, so callers can tell "no regions" from
        // "invalid".
        if (text == null || text.isBlank())
            return new Region2[0];
        List<Region2> regions = new ArrayList<>();
        // split drops trailing empty strings, so "1-2," reads as one range. An empty leading or
        // middle part fails the pattern.
        for (String part : text.split(","))
        {
            Matcher m = RANGE.matcher(part);
            if (!m.matches())
                return null;
            Region2 r = new Region2(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
            // Both ends must lie inside format. Whether the start or the end is the larger one is
            // not checked here.
            if (!format.contains(r.getMin()) || !format.contains(r.getMax()))
                return null;
            regions.add(r);
        }
        return regions.toArray(new Region2[0]);
    }

    public static String format(Region2[] regions)
    {
        // Joined with ", ", the separator parse reads.
        return Stream.of(regions).map(Region2::toRangeString).collect(Collectors.joining(", "));
    }
}
