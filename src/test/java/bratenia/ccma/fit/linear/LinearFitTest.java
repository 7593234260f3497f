package bratenia.ccma.fit.linear;

import static bratenia.ccma.testing.TestSpectra.compound;
import static org.junit.jupiter.api.Assertions.assertEquals;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.menu.analysis.fit.linear.context.FitContext;
import bratenia.ccma.testing.TestSpectra;
import bratenia.utils.ranges.Region2;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LinearFitTest
{
    @BeforeAll
    static void startFx()
    {
        TestSpectra.startFx();
    }

    private static Map<Compound, Double> truth()
    {
        Map<Compound, Double> truth = new LinkedHashMap<>();
        truth.put(compound("Alanine"), 0.8);
        truth.put(compound("Lactate"), 2.5);
        truth.put(compound("Citrate"), 0.3);
        return truth;
    }

    private static IdealTransforms profile(Map<Compound, Double> truth)
    {
        IdealTransforms transforms = new IdealTransforms();
        truth.keySet().forEach(transforms::add);
        return transforms;
    }

    @Test
    void fitsSimulatedConcentrations()
    {
        Map<Compound, Double> truth = truth();
        Spectrum spectrum = TestSpectra.simulate(truth, 0.1);
        Map fitted = LinearFitter.fit(truth.keySet(), spectrum, profile(truth), new FitContext(), FitSettings.fromProfile(spectrum));
        assertEquals(truth.size(), fitted.size());
        truth.forEach((c, v) -> assertEquals(v, ((Concentration) fitted.get(c)).getValue(), 0.03 * v, c.getName()));
    }

    @Test
    void regionsWithoutCompoundsGiveErrorFour()
    {
        Map<Compound, Double> truth = truth();
        Spectrum spectrum = TestSpectra.simulate(truth, 0.1);
        FitSettings settings = FitSettings.fromProfile(spectrum);
        settings.setInclusionRegions(new Region2[] { new Region2(9.0, 9.5) });
        Map fitted = LinearFitter.fit(truth.keySet(), spectrum, profile(truth), new FitContext(), settings);
        assertEquals(1, fitted.size());
        Map.Entry<Compound, Concentration> error = (Map.Entry<Compound, Concentration>) fitted.entrySet().iterator().next();
        assertEquals("ERROR", error.getKey().getName());
        assertEquals(4.0, error.getValue().getValue());
    }
}
