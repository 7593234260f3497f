/*
 * Writes a simulated spectrum and a profile to a .cnx file and reads them back. The test checks
 * that the spectrum data, its metadata and scale factor, and every kind of per-compound state
 * survive the round trip. A file written with a null profile must read back with no profile.
 */
package bratenia.ccma.core.io.cnx;

import static bratenia.ccma.testing.TestSpectra.compound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.core.display.CompoundColor;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.testing.TestSpectra;

import java.nio.file.Path;
import java.util.Map;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CnxRoundTripTest
{
    @Test
    void spectrumAndProfileComeBackEqual(@TempDir Path dir) throws Exception
    {
        Compound alanine = compound("Alanine");
        Compound lactate = compound("Lactate");
        Spectrum spectrum = TestSpectra.simulate(Map.of(alanine, 1.0), 0.5);
        // A pH value and a scale factor other than the default are set so the round trip must
        // carry the metadata and the factor as well as the points.
        spectrum.setMetadata(Spectrum.PH, "7.4");
        spectrum.setScaleFactor(2.0);
        IdealTransforms profile = new IdealTransforms();
        // The profile covers each per-compound field: a concentration built with its second flag
        // set, two shifts, a star, a compound added with no concentration, a pin, a custom color
        // and a mark.
        profile.setConcentration(alanine, Concentration.of(0.93, true));
        profile.setShifts(alanine, new double[] { 0.004, -0.002 });
        profile.getStatus(alanine).setStarred(true);
        profile.add(lactate);
        profile.getStatus(lactate).setPinned(true);
        profile.getStatus(lactate).setCustomColor(CompoundColor.of(Color.MAGENTA));
        profile.setMarked(lactate, true);

        Path file = dir.resolve("sample.cnx");
        CnxFiles.write(file, spectrum, profile);
        CnxContents contents = CnxReader.read(file);

        // The read data is wrapped in a new Spectrum so it can be compared with the original by
        // equals.
        assertEquals(spectrum, new Spectrum(contents.getSpectrumData()));
        assertEquals(profile, contents.getProfile());
        // readTransforms reads only the profile, and it must agree with the full reader.
        assertEquals(profile, CnxFiles.readTransforms(file));
    }

    @Test
    void aFileWithoutProfileHasNone(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("plain.cnx");
        CnxFiles.write(file, TestSpectra.simulate(Map.of(), 0.0), null);
        assertNull(CnxReader.read(file).getProfile());
    }
}
