/*
 * Tests the linear concentration fit from end to end: LinearFitter.fit on a simulated
 * three-compound spectrum, the single error entry when the inclusion regions cover none of the
 * compounds, LinearRegionFitter.fitExclusions leaving the caller's regions alone between calls,
 * and BoundedLeastSquares on a badly scaled matrix. truth holds the reference concentrations, and
 * profile turns the same compounds into an IdealTransforms with no concentrations set.
 */
package bratenia.ccma.fit.linear;

import static bratenia.ccma.testing.TestSpectra.compound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.peaks.regions.PeakRegion;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.menu.analysis.fit.linear.context.FitContext;
import bratenia.ccma.testing.TestSpectra;
import bratenia.utils.ranges.Region2;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.ojalgo.array.ArrayR064;
import org.ojalgo.matrix.store.SparseStore;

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
        // A LinkedHashMap keeps insertion order, so the compounds reach the profile and the fit in
        // the same order on every run.
        Map<Compound, Double> truth = new LinkedHashMap<>();
        truth.put(compound("Alanine"), 0.8);
        truth.put(compound("Lactate"), 2.5);
        truth.put(compound("Citrate"), 0.3);
        return truth;
    }

    private static IdealTransforms profile(Map<Compound, Double> truth)
    {
        IdealTransforms transforms = new IdealTransforms();
        // Only the compounds are added; their concentrations are left for the fit to find.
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
        // The tolerance is 3% of each true value, for example 0.075 for lactate at 2.5 and 0.009
        // for citrate at 0.3.
        truth.forEach((c, v) -> assertEquals(v, ((Concentration) fitted.get(c)).getValue(), 0.03 * v, c.getName()));
    }

    @Test
    void regionsWithoutCompoundsGiveErrorFour()
    {
        Map<Compound, Double> truth = truth();
        Spectrum spectrum = TestSpectra.simulate(truth, 0.1);
        FitSettings settings = FitSettings.fromProfile(spectrum);
        // 9.0-9.5 ppm holds none of the three compounds' peaks, so the fit has nothing to work
        // with inside the region.
        settings.setInclusionRegions(new Region2[] { new Region2(9.0, 9.5) });
        Map fitted = LinearFitter.fit(truth.keySet(), spectrum, profile(truth), new FitContext(), settings);
        // Instead of per-compound results, the fit returns one entry whose key is a compound named
        // ERROR and whose concentration value holds the error code 4.
        assertEquals(1, fitted.size());
        Map.Entry<Compound, Concentration> error = (Map.Entry<Compound, Concentration>) fitted.entrySet().iterator().next();
        assertEquals("ERROR", error.getKey().getName());
        assertEquals(4.0, error.getValue().getValue());
    }

    @Test
    void aFitLeavesTheCallersRegionsForTheNextFit()
    {
        Map<Compound, Double> truth = truth();
        Spectrum spectrum = TestSpectra.simulate(truth, 0.1);
        IdealTransforms transforms = profile(truth);
        // The models are sorted by name because PeakModel is used as a key here without its own
        // ordering.
        SortedMap<PeakModel, Set<PeakRegion>> models = new TreeMap<>(Comparator.comparing(PeakModel::getName));
        PeakModel model = new PeakModel(new FitContext().getLibrary().getModel(compound("Alanine")));
        model.setSpectrum(spectrum);
        model.setTransforms(transforms);
        // One mutable region set and one models map are passed to both calls below, so anything
        // the first call leaves in them reaches the second.
        models.put(model, new HashSet<>(Set.of(new PeakRegion(0), new PeakRegion(1))));
        FitSettings settings = FitSettings.fromProfile(spectrum);
        settings.setInclusionRegions(new Region2[] { new Region2(9.0, 9.5) });
        // The first fit is narrowed to the empty 9.0-9.5 region and its result is thrown away.
        LinearRegionFitter.fitExclusions(spectrum, transforms, models, settings, null, new FitContext());
        // The second fit uses fresh default settings on the same models and must still find
        // alanine at 0.8 within 3%, which fails if the narrow regions from the first call stayed
        // behind.
        Map fitted = LinearRegionFitter.fitExclusions(spectrum, transforms, models, FitSettings.fromProfile(spectrum), null, new FitContext());
        assertEquals(0.8, ((Concentration) fitted.get(compound("Alanine"))).getValue(), 0.03 * 0.8);
    }

    @Test
    void aFailedSolveGivesNoCoefficientsAndItsErrorCode()
    {
        // scaled so far apart that the solver fails
        SparseStore model = SparseStore.R064.make(3, 2);
        model.set(0, 0, 1e200);
        model.set(1, 0, 1.0);
        model.set(0, 1, 1.0);
        model.set(1, 1, 1e-200);
        model.set(2, 1, 1.0);
        // Each of the two coefficients is bounded to 0..1e10; the false flag marks the model as
        // not transposed, as in the transposed test of the native solver.
        QpResult result = BoundedLeastSquares.fitIterative(model, false, ArrayR064.FACTORY.copy(new double[] { 1, 2, 3 }), null,
                List.of(new Region2(0, 1e10), new Region2(0, 1e10)), 10, 10.0, null, () -> false);
        // A failed solve gives no coefficient array and reports code 9, with no exception.
        assertNull(result.getCoefficients());
        assertEquals(9, result.getErrorCode());
    }
}
