/*
 * Checks three things about FitSettings: what fromProfile derives from a simulated spectrum, how
 * parseRegions reads comma-separated "a-b" lists, and that copy gives settings that no longer
 * follow the caller's arrays. The FX toolkit is started once through TestSpectra before any
 * spectrum is built.
 */
package bratenia.ccma.fit.linear;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.testing.TestSpectra;
import bratenia.utils.ranges.Region2;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FitSettingsTest
{
    @BeforeAll
    static void startFx()
    {
        TestSpectra.startFx();
    }

    @Test
    void fromProfileSpansTheSpectrumAndJoinsBothExclusions()
    {
        // An empty compound map gives a spectrum with no compounds in it, so only the spectrum's
        // own range and metadata feed the settings.
        Spectrum spectrum = TestSpectra.simulate(Map.of(), 0.0);
        // The metadata is set before fromProfile runs, since fromProfile reads the excluded
        // regions from the spectrum when it builds the settings.
        spectrum.setMetadata(Spectrum.EXCLUDED_REGIONS, "0.2-0.4");
        FitSettings settings = FitSettings.fromProfile(spectrum);
        Region2 span = settings.getInclusionRegions()[0];
        assertEquals(10.0, span.getMax(), 1e-9);
        // the span runs to the point count, one point past the last point
        assertEquals(-0.5, span.getMin(), 1e-3);
        // The expected list puts the metadata region 0.2-0.4 first and then 4.6-5.0, which is not
        // in the metadata, so fromProfile adds it itself; the list order matters because List
        // equality is checked in order.
        assertEquals(Arrays.asList(new Region2(0.2, 0.4), new Region2(4.6, 5.0)), Arrays.asList(settings.getExclusionRegions()));
        // The other fields are checked against the fixed values fromProfile gives this spectrum;
        // changing a default there breaks these lines.
        assertEquals(1, settings.getResolutionPts());
        assertEquals(10.0, settings.getPenaltyFactor());
        assertTrue(settings.isUpperBounded());
        assertEquals(1.5, settings.getPotConcMultiplier());
    }

    @Test
    void parsesRegionListsAndRefusesBadText()
    {
        // Spaces around commas and dashes are accepted, and a leading minus sign is read as part
        // of the lower bound, not as the separator.
        assertArrayEquals(new Region2[] { new Region2(0.5, 4.3), new Region2(6.5, 11.0) }, FitSettings.parseRegions("0.5-4.3, 6.5-11.0"));
        assertArrayEquals(new Region2[] { new Region2(-0.2, 0.2) }, FitSettings.parseRegions("-0.2 - 0.2"));
        // Every text here fails to parse (a word in place of the dash, a number with no partner,
        // an upper bound of 4000), and each one gives an empty array rather than an exception.
        assertEquals(0, FitSettings.parseRegions("0.5 to 4.3").length);
        assertEquals(0, FitSettings.parseRegions("0.5-4.3, 6.5").length);
        assertEquals(0, FitSettings.parseRegions("0.5-4000").length);
    }

    @Test
    void copyHasItsOwnArraysOfTheSameRegions()
    {
        Region2[] inclusions = { new Region2(0.5, 4.3) };
        FitSettings settings = new FitSettings(inclusions, new Region2[0], 2, 3.0, false, 1.2);
        FitSettings copy = FitSettings.copy(settings);
        // The caller's array slot is replaced after the copy, so the copy must still read 0.5-4.3
        // from an array of its own.
        inclusions[0] = new Region2(1.0, 2.0);
        assertEquals(new Region2(0.5, 4.3), copy.getInclusionRegions()[0]);
        assertNotSame(settings.getExclusionRegions(), copy.getExclusionRegions());
        assertSame(settings.getInclusionRegions()[0].getClass(), copy.getInclusionRegions()[0].getClass());
        // The original settings may share the caller's array, so their text can now show the new
        // 1.0-2.0 region; putting "0.5-4.3" back in its place must give exactly the copy's text,
        // which shows every other field was carried over.
        assertEquals(settings.toString().replace(inclusions[0].toRangeString(), "0.5-4.3"), copy.toString());
    }
}
