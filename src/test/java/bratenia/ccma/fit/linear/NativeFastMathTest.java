/*
 * Tests the JniFastMath native routines: the shape costs over a region of points, the QP solve
 * with the model given either way round, and a whole fit compared with the ojAlgo path. The class
 * first checks that NativeSupport reports the native library as available and skips every test
 * otherwise; only then is the FX toolkit started for the simulated spectra.
 */
package bratenia.ccma.fit.linear;

import static bratenia.ccma.testing.TestSpectra.compound;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import bratenia.ccma.application.research.JniFastMath;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.menu.analysis.fit.linear.context.FitContext;
import bratenia.ccma.testing.TestSpectra;
import bratenia.utils.platform.NativeSupport;
import bratenia.utils.ranges.Bounds;
import bratenia.utils.ranges.Region2;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ojalgo.array.ArrayR064;
import org.ojalgo.matrix.store.SparseStore;

class NativeFastMathTest
{
    @BeforeAll
    static void needsTheNativeLibrary()
    {
        // A failed assumption in @BeforeAll marks each test in the class as skipped, not failed,
        // so a build without the library still passes.
        assumeTrue(NativeSupport.isAvailable(), "the native library was not built");
        TestSpectra.startFx();
    }

    @Test
    void shapeCostsCoverTheRegionOnly()
    {
        double[] signal = { 1, 2, 3, 4 };
        double[] shape = { 1, 1, 1, 8 };
        // Bounds(0, 2) takes points 0 to 2 inclusive: (1-1)² + (2-1)² + (3-1)² = 0 + 1 + 4 = 5;
        // point 3 would add (4-8)² = 16 more.
        assertEquals(5.0, JniFastMath.shapeCost(signal, shape, new Bounds(0, 2)), 1e-12);
        // Over the same points the dot product is 1+2+3 = 6, the squared norms are 1+4+9 = 14 and
        // 1+1+1 = 3, so the cost is 1 − 6/√42.
        assertEquals(1.0 - 6.0 / Math.sqrt(14.0 * 3.0), JniFastMath.cosineShapeCost(signal, shape, new Bounds(0, 2)), 1e-12);
        // An all-zero shape has zero norm, and the cost is then 1 rather than the NaN a plain
        // division would give.
        assertEquals(1.0, JniFastMath.cosineShapeCost(signal, new double[4], new Bounds(0, 3)), 1e-12);
    }

    @Test
    void transposedModelGivesTheSameFit()
    {
        // The data y below equals this matrix times (1, 2): rows give 1, 2, 1+2 = 3 and 0.5, so
        // the exact solution is coefficients 1 and 2.
        double[][] a = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 0.5, 0 } };
        SparseStore model = SparseStore.R064.make(4, 2);
        SparseStore transposed = SparseStore.R064.make(2, 4);
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 2; c++)
            {
                model.set(r, c, a[r][c]);
                // The second store holds the transpose; passing true for it tells solveQp to read
                // it as columns by rows.
                transposed.set(c, r, a[r][c]);
            }
        // Both coefficients are bounded to 0..1e10, which the solution 1, 2 lies inside, so the
        // bounds are not active.
        List<Region2> bounds = List.of(new Region2(0.0, 1e10), new Region2(0.0, 1e10));
        double[] y = { 1, 2, 3, 0.5 };
        QpResult plain = JniFastMath.solveQp(model, false, ArrayR064.FACTORY.copy(y), null, bounds, 5, 10.0, null, () -> false);
        QpResult other = JniFastMath.solveQp(transposed, true, ArrayR064.FACTORY.copy(y), null, bounds, 5, 10.0, null, () -> false);
        assertEquals(0, plain.getErrorCode());
        assertArrayEquals(new double[] { 1, 2 }, plain.getCoefficients(), 1e-9);
        // The transposed layout must give the same coefficients as the plain one to within 1e-12.
        assertArrayEquals(plain.getCoefficients(), other.getCoefficients(), 1e-12);
    }

    @Test
    void nativeFitAgreesWithOjAlgo()
    {
        Map<Compound, Double> truth = Map.of(compound("Alanine"), 0.8, compound("Lactate"), 2.5, compound("Citrate"), 0.3);
        Spectrum spectrum = TestSpectra.simulate(truth, 0.1);
        IdealTransforms profile = new IdealTransforms();
        truth.keySet().forEach(profile::add);
        // useJniFast is a static switch shared by every fit, so its value is saved here and
        // restored in finally even if a fit throws.
        boolean preference = LinearRegionFitter.useJniFast;
        Map ojAlgo;
        Map fast;
        try
        {
            LinearRegionFitter.useJniFast = false;
            ojAlgo = LinearFitter.fit(truth.keySet(), spectrum, profile, new FitContext(), FitSettings.fromProfile(spectrum));
            LinearRegionFitter.useJniFast = true;
            fast = LinearFitter.fit(truth.keySet(), spectrum, profile, new FitContext(), FitSettings.fromProfile(spectrum));
        }
        finally
        {
            LinearRegionFitter.useJniFast = preference;
        }
        for (Compound c : truth.keySet())
        {
            double expected = ((Concentration) ojAlgo.get(c)).getValue();
            // Each native concentration must match the ojAlgo one to one part in a billion of its
            // value.
            assertEquals(expected, ((Concentration) fast.get(c)).getValue(), 1e-9 * expected, c.getName());
        }
    }
}
