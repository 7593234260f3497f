package bratenia.ccma.fit.linear;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.peaks.regions.PeakRegion;
import bratenia.ccma.core.model.peaks.regions.RegionPoint;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.analysis.PotentialConcentration;
import bratenia.ccma.core.compute.spectra.simulation.SpectrumSimulator;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ShiftUnit;
import bratenia.ccma.application.prefs.Preferences;
import bratenia.ccma.application.research.JniFastMath;
import bratenia.utils.logging.Logger;
import bratenia.utils.platform.NativeSupport;
import bratenia.utils.tasks.QpConstraints;
import bratenia.utils.tasks.QpProblem;
import bratenia.utils.ranges.Bounds;
import bratenia.utils.ranges.Region2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.ojalgo.array.ArrayR064;
import org.ojalgo.array.DenseArray;
import org.ojalgo.matrix.store.SparseStore;

/**
 * Fits compound concentrations as a nonnegative, optionally bounded, linear combination of
 * per-peak simulated spectra over the selected points.
 */
public class LinearRegionFitter
{
    static int iterationCount = 5;
    static boolean debugEnabled = true;
    
    // use the native solver when enabled and available
    static boolean useJniFast = (Preferences.getBoolean("profiler.fit.usejnifast") && (NativeSupport.isAvailable()));


    /**
     * Fit the regions of the provided settings in the spectrum.
     * 
     * @param spectrum : the Spectrum to fit
     * @param ideals : the Ideals
     * @param filteredPatternMatchMap : the map of peaks to their regions
     * @param fitSettings: engine settings for fitting regions
     * @param progress : the Qp progress handler
     * @param constraints : the Qp thread tracker
     * @return the fit results, see fitRegions
     */
    public static Map fitExclusions(
            Spectrum spectrum
    ,   IdealTransforms ideals
    ,   SortedMap<PeakModel, Set<PeakRegion>> filteredPatternMatchMap
    ,   FitSettings fitSettings
    ,	QpProblem progress
    ,	QpConstraints constraints
        )
    {
        Logger.log(debugEnabled, "lfp exclusion regions: ");
        for (Region2 r : fitSettings.getExclusionRegions()) {
            Logger.log(debugEnabled, r.toString() );
        }

        return(fitRegions(
            spectrum
            , ideals
            , filteredPatternMatchMap
            , new HashSet<Region2>(Arrays.asList(fitSettings.getInclusionRegions()))
            , new HashSet<Region2>(Arrays.asList(fitSettings.getExclusionRegions()))
            , fitSettings.getResolutionPts()
            , fitSettings.getPenaltyFactor()
            // advanced params
            , fitSettings.isUpperBounded()
            , fitSettings.getPotConcMultiplier()
            , progress            //For progress bar update and computation cancel
            , constraints         //For progress bar update and computation cancel
            )
            );

    }
    
    /**
     * Fit regions in the provided Spectrum excluding specified regions
     * 
     * @param spectrum : The spectrum to fit
     * @param ideals : the reference ideals to fit
     * @param pmpkMap : the map of peaks to alignment regions to consider 
     * @param includedRanges : the regions to include in the fit
     * @param excludedRanges : the regions to exclude from the fit
     * @param numPointsToBin : the number of points to bin into groups to allow speed increases
     * @param penaltyFactor : the weight factor for points where the fit exceeds the spectrum
	 * @param upperBoundMCF  : whether to bound each concentration by its potential concentration
	 * @param boundMultiplier  : if upper bounded, the multiplier for the potential concentration
	 * @param progress : the Qp progress handler
	 * @param tracker : the Qp thread tracker
     * @return a Map from each compound to the fitted concentration, or an error entry
     */
    public static Map fitRegions(
            Spectrum spectrum
       ,    IdealTransforms ideals
       ,    SortedMap<PeakModel, Set<PeakRegion>> pmpkMap
       ,    Set<Region2> includedRanges
       ,    Set<Region2> excludedRanges
       ,    int numPointsToBin
       ,    double penaltyFactor
  	   ,    boolean upperBoundMCF 
  	   ,    double boundMultiplier
  	   ,    QpProblem progress
   	   ,    QpConstraints tracker
         )
    {
        // result structure, headed for the ui
        Map results = new HashMap<>(); // <Compound, Concentration>
        int ptsCount = spectrum.getPointCount();

        // simplify the participating and excluded regions
        Collection<Region2> simplifiedParticipatingRegionsPPM = Region2.simplify(includedRanges);
        Collection<Region2> simplifiedExcludedRegionsPPM = Region2.simplify(excludedRanges);

        // Peaks are ordered by name. Two peaks with the same name compare as equal, so the later
        // one replaces the earlier in the map.
        SortedMap<PeakModel, Set<PeakRegion>> sortedPeakMap = new TreeMap<PeakModel, Set<PeakRegion>>(
                new Comparator() {
                    // alphabetize by peak name
                    public int compareByName(
                        PeakModel tPeak
                    ,   PeakModel otherPeak
                            )
                    {
                        return (tPeak.getName().compareTo(otherPeak.getName()));
                    }

                    @Override
                    public int compare(
                        Object arg0
                    ,   Object arg1
                            )
                    {
                        return (compareByName((PeakModel) arg0, (PeakModel) arg1));
                    }
                });

        for (Map.Entry<PeakModel, Set<PeakRegion>> entry : pmpkMap.entrySet())
        {
            Set<PeakRegion> matchingRegions = new HashSet<PeakRegion>(entry.getValue());
            PeakModel tPeak = entry.getKey();
            
            // to speed up fitting, do not fit peaks not present in the considered regions (the
            // caller's set is left as it is)
            matchingRegions.removeIf(
                    x -> !hasOverlap(tPeak, x.getIndex(), includedRanges)
                  );

            // only possible matches pass
            if ( matchingRegions.size() > 0 ) {

                sortedPeakMap.put (tPeak, matchingRegions);
            }

        } // end of peak range map construction
        
        // converts the participating Regions into pointPair ranges
        Bounds constrainRange = new Bounds(0, spectrum.getPointCount() - 1);
        // Ppm regions are converted to point bounds clipped to [0, pointCount-1] and sorted by
        // their start point.
        List<Bounds> selectedRegionRangePTS = simplifiedParticipatingRegionsPPM.stream()
                .map(r -> (toPtsRange(r, spectrum).toPointBounds().intersect(constrainRange)))
                .sorted(Comparator.comparingInt(Bounds::getStart)).collect(Collectors.toList());


        // converts the excluded Regions into pointPair ranges
        List<Bounds> excludedRegionsPTS = simplifiedExcludedRegionsPPM.stream()
                .map(r -> (toPtsRange(r, spectrum).toPointBounds().intersect(constrainRange)))
                .sorted(Comparator.comparingInt(Bounds::getStart)).collect(Collectors.toList());

        Logger.log(debugEnabled, "simplifiedParticipatingRegionsPPM= " + simplifiedParticipatingRegionsPPM);
        Logger.log(debugEnabled, "selectedRegionRangePTS= " + selectedRegionRangePTS);
        Logger.log(debugEnabled, "");

        Logger.log(debugEnabled, "simplifiedExcludedRegionsPPM= " + simplifiedExcludedRegionsPPM);
        Logger.log(debugEnabled, "excludedRegionsPTS= " + excludedRegionsPTS);

        double[] selectBoxPointList = new double[ptsCount];

        // selectBoxPointList is a list of 0|1 for whether a point to be included into the regression
        double[] selectedPTSarray = new double[ptsCount];
        double[] excludePTSarray = new double[ptsCount];

        // extract participating regions as arrays of points
        for (Bounds participatingRange : selectedRegionRangePTS)
        {
            participatingRange.forEach(b -> selectedPTSarray[b.intValue()] = 1.0);
        }

        // start with full array selected
        for (int i = 0; i < ptsCount; i++)
        {
            excludePTSarray[i] = 1.0;
        }

        // selectively de-select points that are excluded
        for (Bounds excludedPointRange : excludedRegionsPTS)
        {
            excludedPointRange.forEach(b -> excludePTSarray[b.intValue()] = 0.0);
        }

        // select when both participating and not excluded
        for (int i = 0; i < ptsCount; i++)
        {
            // A point is selected only when it is included and not excluded: 1*1 = 1, and anything
            // else is 0.
            selectBoxPointList[i] = selectedPTSarray[i] * excludePTSarray[i];
        }

        // selectBox data points R (n x 1)
        double[] responseVect = maskSelect(spectrum.getIntensities().clone(), selectBoxPointList);

        if (numPointsToBin > 1) {
            // Summing into bins shrinks the rows. For example, 10 selected points with a bin of 4
            // give 3 rows: 4, 4 and 2 points. The model columns below are binned the same way, so
            // the rows line up.
            responseVect = binSum(responseVect, numPointsToBin);
        }
        int arraySize = responseVect.length;
        // Intensities are divided by the spectrum scale factor; regionResponse applies the same
        // scaling, so both sides of the fit match.
        double scale = 1.0 / spectrum.getScaleFactor();

        // scale each element in the response vector
        for (int x = 0; x < arraySize; x++) {
            responseVect[x] *= scale;
        }
        
        DenseArray response = ArrayR064.FACTORY.copy(responseVect);

        int referenceCount = sortedPeakMap.size();

        SparseStore fittingModelMatrix;

        // model matrix is A (nxm matrix)
        if (referenceCount == 0) {
            // error code 4: no compounds in the specified regions
            results.put(errorResult(), Concentration.of(4.0));
            return (results);

        } else {
            fittingModelMatrix = SparseStore.R064.make(arraySize, referenceCount);
        }

        fittingModelMatrix.reset();
        int nref = 0;

        for (Map.Entry<PeakModel, Set<PeakRegion>> entry : sortedPeakMap.entrySet())
        {
            // get the Spectrum generated by the currently selected  peak and the entry's range     
            double[] regionResponseVect = regionResponse(spectrum, ideals, entry.getKey(),
                    entry.getValue());
            
            double[] aResponse = null;

            if (numPointsToBin > 1) {
                    aResponse = maskSelect(regionResponseVect, selectBoxPointList);
                    aResponse = binSum(aResponse, numPointsToBin);
            }
            else {
                aResponse = maskSelect(regionResponseVect, selectBoxPointList);
            }
            
            for (int t = 0; t < aResponse.length; t++) {
                // Only positive entries are stored, which keeps the matrix sparse. Negative
                // simulated values are dropped from the model.
                if (aResponse[t] > 0) {
                    fittingModelMatrix.set(t, nref, aResponse[t]);
                }
            }
            
            nref++;

        }

        // concentration bounds per peak: from 0 up to a large value or the scaled potential concentration
        ArrayList<Region2> concBounds = new ArrayList<>();
        sortedPeakMap.forEach((peak, alignRegion) -> {
            double upper = 1E10;
            if (upperBoundMCF) {
                upper = boundMultiplier * PotentialConcentration.compute(spectrum, peak).getValue();
            }
            // A zero upper bound is raised to 1.0, so the bounded problem keeps a nonempty range.
            if (upper == 0.0) {
                upper = 1.0;
            }
            concBounds.add(new Region2(0.0, upper));
        });

        long start = System.currentTimeMillis();
        QpResult qpResult;
        
        if (useJniFast) { 
            // native solver
            qpResult = JniFastMath.solveQp(
                    fittingModelMatrix, false, response
            ,	null // point weights are not set
            ,	concBounds
            ,	iterationCount
            ,	penaltyFactor
            ,   progress
            ,   tracker
                );
        }
        else { 
            // ojAlgo solver
            qpResult = BoundedLeastSquares.fitIterative(
                fittingModelMatrix, false, response
        ,	null // point weights are not set
        ,	concBounds
        ,	iterationCount
        ,	penaltyFactor
        ,   progress
        ,   tracker
          );
        }
           
        
        long intermediate = System.currentTimeMillis();
        Logger.log(debugEnabled,  "fitByQPsparse with OJAlgo " + (intermediate-start) + " milliseconds");
        Logger.log(debugEnabled,  "reached a solution in " + qpResult.getIterations() + " iterations" );
        Logger.log(debugEnabled, "possible error code= " + qpResult.getErrorCode() );        

        // the coefficients follow the order of the sorted peaks
        double[] coefficients = qpResult.getCoefficients();
        
        if (coefficients != null) {

            int coefficientCount = 0;
    
            for (PeakModel p : sortedPeakMap.keySet())
            {
                // The coefficient index follows sortedPeakMap order, the same order used to fill
                // the model columns. Peaks that share a compound overwrite each other's entry.
                Concentration concentration = Concentration.of(coefficients[coefficientCount++], true);
                results.put(p.getCompound(), concentration);
            }
        }
        else { 
            if ( tracker.isCancelled() ) { 
                Logger.log("user cancelled the operation");
            }
            // When no coefficients come back, including on cancellation, the error code is
            // reported as the concentration of an ERROR compound.
            results.put(errorResult(), Concentration.of(qpResult.getErrorCode() ));
        }

        return (results);

    } // end of LinearRegionFitting

    private static double[] regionResponse(
            Spectrum spc
  	   ,    IdealTransforms ideals
  	   ,    PeakModel tPeak
  	   ,    Set<PeakRegion> associatedRegions
            )
    {
        int length_ = spc.getPointCount();

        // the response vector to return
        double[] respVect = new double[length_];

        double scale = 1.0 / spc.getScaleFactor();

        // temporarily replace the 'real' concentration with a unit concentration
        Concentration peakRealConc = ideals.getConcentration(tPeak.getCompound());
        // The peak is simulated at unit concentration, so its column is the response per unit of
        // concentration. The original value is put back afterwards, but an exception thrown in
        // between would leave the unit value in place.
        tPeak.setConcentration(Concentration.of(1.0)); 

        // build the point set from the regions
        HashSet<RegionPoint> pointSet = new HashSet<>();
        associatedRegions.forEach(region -> tPeak.forEachPoint(region.getIndex(), pt -> pointSet.add(new RegionPoint(region.getIndex(), pt))));
        SpectrumSimulator engine = new SpectrumSimulator(tPeak, spc, pointSet, true);

        // compute a spectrum vector with the shift and input concentration
        engine.compute(false, new double[][] { respVect });

        // scale the calculated result like the response vector
        for (int i = 0; i < length_; i++)
        {
            respVect[i] *= scale;
        }

        // restore the 'real' concentration for the peak
        tPeak.setConcentration(peakRealConc);

        return (respVect);

    }
    
    /**
     * Turn a Region2 into a pair of point indices (image of (lowerPPM,upperPPM) in pts)
     * 
     * @param region2 : the provided Region to convert to Pts
     * @param spc : the provided Spectrum
     * @return : a Region2 indicating the points indices
     */
    public static Region2 toPtsRange(
            Region2 region2
    ,       Spectrum spc
        )
    {
        double lowerPPM = region2.getLower();
        double upperPPM = region2.getUpper();

        double lowerRange = spc.convert(ShiftUnit.PPM, ShiftUnit.PTS, lowerPPM);
        double upperRange = spc.convert(ShiftUnit.PPM, ShiftUnit.PTS, upperPPM);

        return (new Region2(lowerRange, upperRange));
    }

    /**
     * Test if the peak's range for the given region index overlaps one of the provided selected regions
     * 
     * @param tPeak : the peak for which the test will be done
     * @param targetPoint : the region index to test
     * @param selectedRegions : the list of regions in which to search
     * @return true if the peak lies within one of the regions, false if not
     */
    private static boolean hasOverlap(
        PeakModel tPeak
    ,   int targetPoint
    ,   Set<Region2> selectedRegions
        )
    {
        boolean overlaps = false;

        // find an overlap - if one intersects, then break from the test
        for (Region2 seldRgn : selectedRegions)
        {
            if (seldRgn.intersection(tPeak.getShiftRange(targetPoint, true)) != null)
            {
                overlaps = true;
                break;
            }
        }

        return (overlaps);
    }

    /**
     * Reduce the provided array to include only those elements for which the provided mask has value 1.0
     * 
     * @param y the original array of intensities
     * @param mask the mask
     * @return the subset as masked by the mask
     */
    private static double[] maskSelect(
            double[] y
    ,   double[] mask
        )
    {
        double sum = 0.0;
        for (int i = 0; i < y.length; i++)
        {
            sum += mask[i];
        }

        // The output length is the sum of the mask, so it assumes the mask holds only 0.0 and 1.0.
        // Any other value would make the length and the number of copied points disagree.
        double[] ytrimmed = new double[(int) sum];
        int subIndex = 0;
        for (int i = 0; i < y.length; i++)
        {
            if (mask[i] == 1.0)
            {
                ytrimmed[subIndex++] = y[i];
            }
        }

        return (ytrimmed);
    }

    /**
     * Aggregate an array of intensities (masked or not) by summing, numPointsToBin at a time
     * 
     * @param y the array of point intensities
     * @param numPointsToBin the number of points to aggregate
     * @return an array of sums of each numPointToBine elements
     */
    private static double[] binSum(
            double[] y
    ,   int numPointsToBin
        )
    {
        int n = y.length;
        // The last bin may be partial. For example, n=7 with a bin of 3 gives sums over points
        // 0-2, 3-5 and 6.
        int bins = (int) Math.ceil((double) n / numPointsToBin);
        double[] buff = new double[bins];

        for (int bin = 0; bin < bins; bin++)
        {
            double sum = 0;
            int offset = bin * numPointsToBin;
            int offsetEnd = Math.min(offset + numPointsToBin, n);
            for (int pt = offset; pt < offsetEnd; pt++)
            {
                sum += y[pt];
            }

            buff[bin] = sum;
        }

        return (buff);
    }

    
    public static Compound errorResult()
    {
        // Each call creates a new random id, so error keys are never equal to each other or to a
        // real compound.
        return (new Compound(UUID.randomUUID(), 1L, "ERROR"));
    }

 }
