/*
 * Holds the parameters for the linear concentration fit: the inclusion and exclusion regions in
 * PPM, the bin size, the penalty factor, and the upper-bound switch with its multiplier. Instances
 * are built directly, copied, or loaded by fromProfile from preferences together with the
 * spectrum's own excluded regions, and LinearRegionFitter.fitExclusions reads them through the
 * getters. The region arrays are held by reference: the getters and setters share arrays with
 * their callers, while copy and the prepend methods build new arrays.
 */
package bratenia.ccma.fit.linear;

import bratenia.ccma.core.ui.controls.fields.RegionListField;
import bratenia.ccma.core.units.ShiftUnit;
import bratenia.ccma.core.regions.RegionUtils;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.application.prefs.Preferences;
import bratenia.utils.ranges.Region2;

import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;

public class FitSettings
{
    /**
     * The fit uses this as the bin width: above 1, each run of this many selected points is summed
     * into one value, so 10 selected points with a width of 4 give bins of 4, 4 and 2 points.
     */
    private int resolutionPts;
    /**
     * In each reweighting pass, points where the fitted model exceeds the spectrum get this
     * weight; a value of 1.0 limits the fit to a single solve.
     */
    private double penaltyFactor;
    private Region2[] exclusionRegions;
    private Region2[] inclusionRegions;
    // Advanced params
    private boolean isUpperBounded;
    /**
     * When upper bounded, each concentration's upper limit is this value times the peak's
     * potential concentration, and a product of 0 is replaced by 1.0.
     */
    private double potConcMultiplier;
    
    public FitSettings(
        Region2[] inclusionRegions_
    ,   Region2[] exclusionRegions_
    ,   int resolutionPts_
    ,   double penaltyFactor_
    ,   boolean isUpperBounded_
    ,   double potConcMultiplier_
        )
    {
        this.resolutionPts = resolutionPts_;
        this.penaltyFactor = penaltyFactor_;
        // The arrays are stored as given, not copied, so later changes the caller makes to them
        // show up here.
        this.exclusionRegions = exclusionRegions_;
        this.inclusionRegions = inclusionRegions_;
    
        this.isUpperBounded = isUpperBounded_;
        this.potConcMultiplier = potConcMultiplier_; 
    }

    /**
     * The region arrays are cloned shallowly: the new settings get their own arrays but share the
     * Region2 objects. A null source throws IllegalArgumentException.
     */
    public static FitSettings copy(FitSettings fitSettings_) {
        if (fitSettings_ == null) {
            throw new IllegalArgumentException();
        }
        
        double penaltyFactor_ = fitSettings_.getPenaltyFactor();
        int resolutionPts_ = fitSettings_.getResolutionPts();
        
        // addAll with a null second array returns a clone of the first array, or null when the
        // first is null.
        Region2[] exclusionRegions_ = ArrayUtils.addAll(fitSettings_.getExclusionRegions(), (Region2[])null);
        Region2[] inclusionRegions_ = ArrayUtils.addAll(fitSettings_.getInclusionRegions(), (Region2[])null);
        
        boolean isUpperBounded_ = fitSettings_.isUpperBounded();
        double potConcMultiplier_ = fitSettings_.getPotConcMultiplier();  // Advanced params
        
        return (new FitSettings(inclusionRegions_, exclusionRegions_, resolutionPts_, penaltyFactor_, isUpperBounded_,
                potConcMultiplier_));
    }

    /**
     * @return the resolutionPts
     */
    public int getResolutionPts()
    {
        return resolutionPts;
    }

    /**
     * @return the penaltyFactor
     */
    public double getPenaltyFactor()
    {
        return penaltyFactor;
    }

    /**
     * @return the exclusionRegions
     */
    public Region2[] getExclusionRegions()
    {
        // Returns the stored array itself, so writing into it changes these settings.
        return this.exclusionRegions;
    }
    
    /**
     * @return the inclusionRegions
     */
    public Region2[] getInclusionRegions()
    {
        return this.inclusionRegions;
    }

    /**
     * @param resolutionPts the resolutionPts to set
     */
    public void setResolutionPts(
        int resolutionPts
        )
    {
        this.resolutionPts = resolutionPts;
    }


    /**
     * @param penaltyFactor the penaltyFactor to set
     */
    public void setPenaltyFactor(
        double penaltyFactor
        )
    {
        this.penaltyFactor = penaltyFactor;
    }

    /**
     * @param exclusionRegions the exclusionRegions to set
     */
    public void setExclusionRegions(
        Region2[] exclusionRegions
        )
    {
        this.exclusionRegions = exclusionRegions;
    }

    /**
     * @param inclusionRegions the inclusionRegions to set
     */
    public void setInclusionRegions(
        Region2[] inclusionRegions
        )
    {
        this.inclusionRegions = inclusionRegions;
    }
    
    public boolean isUpperBounded()
    {
        return isUpperBounded;
    }

    public void setUpperBounded(
        boolean isUpperBounded
        )
    {
        this.isUpperBounded = isUpperBounded;
    }

    public double getPotConcMultiplier()
    {
        return potConcMultiplier;
    }

    public void setPotConcMultiplier(
        double potConcMultiplier
        ) 
    {
        this.potConcMultiplier = potConcMultiplier;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        String includedStr = "";
        String exludedStr = "";
        
        // Every range is followed by a comma, including the last one.
        for (Region2 r : inclusionRegions) {
            includedStr += r.toRangeString() + ",";
        }
        
        for (Region2 r : exclusionRegions) {
            exludedStr += r.toRangeString() + ",";
        }

        return (
            "inclusionRegions = " + includedStr + "\n" +
            "exclusionRegions_= " + exludedStr + "\n" +
            "penaltyFactor = " + penaltyFactor + 
            " resolutionPts= " + resolutionPts + "\n" +
            "isUpperBounded= " + this.isUpperBounded + "\n" +
            "potConcMultipler= " + this.potConcMultiplier + "\n"            
            
        );
    }

    /**
     * Extract all the parameters from the profiler preferences
     * 
     * @param spc : the spectrum whose full range is included
     * @return the settings
     */
    public static FitSettings fromProfile(Spectrum spc)
    {
        // the profile range
        Region2 pr = new Region2(0.0, spc.getPointCount());
        // The inclusion region runs from point 0 to the point count and is converted to PPM, so
        // the whole spectrum takes part in the fit.
        pr = RegionUtils.convertUnits(pr, ShiftUnit.PTS, ShiftUnit.PPM, spc);
        Region2[] inclusionRegions = new Region2[] { pr };
        
        // the spectrum's regions to exclude
        Collection<Region2> sr = RegionUtils.getExcludedRegions(spc);
        
        // the preference regions to exclude
        Preferences.reload();
        // The reload comes first so that the reads below see the currently stored preference
        // values.
        String pref = Preferences.getString("profiler.conclinearfit.excludedregions");
        Region2[] exclusions = parseRegions(pref);
        for (Region2 r : exclusions)
        {
            sr.add(r);
        }

        Region2[] exclusionRegions = sr.stream().toArray(Region2[]::new);
        
        int resolutionPts = Preferences.getInt("profiler.conclinearfit.resolution");
        double penaltyFactor = Preferences.getDouble("profiler.conclinearfit.penalty");
        
        // The preference stores the opposite flag, so an unconstrained value of false means each
        // concentration is bounded by its potential concentration.
        boolean isUpperBounded = ! Preferences.getBoolean("profiler.conclinearfit.unconstrained");
        double potConcMultiplier = Preferences.getDouble("profiler.conclinearfit.potconcmultiplier");

        FitSettings fs = new FitSettings(inclusionRegions, exclusionRegions, resolutionPts, penaltyFactor, isUpperBounded, potConcMultiplier);
        return (fs);
    }

    public static Region2[] parseRegions(
        String string
        )
    {
        Region2 format = Region2.DEFAULT;
        Region2[] ar = new Region2[0];

        // The region list field parses the text with the default region format, and its value is
        // read back as the parsed array.
        RegionListField field = new RegionListField(ar, format);
        field.setText(string);
        ar = (Region2[]) field.getValue();
        return (ar);
    }

    /**
     * @param regions_ : the regions to put in front of the exclusion regions
     */
    public void prependExclusionRegions(
        Region2[] regions_
        )
    {
        // Builds a new array with the given regions first, so [a] added in front of [b, c] gives
        // [a, b, c]; a null on either side yields a copy of the other.
        this.exclusionRegions = ArrayUtils.addAll(regions_, this.exclusionRegions);
    }
    
    /**
     * Prepend a collection of region2s to exclusion regions.
     * @param regions : the collection of regions to add
     */
    public void addExclusionRegions(
        Collection<Region2> regions
        )
    {
        // The new regions keep the collection's stream order before they are placed in front of
        // the existing ones.
        Region2[] ar = regions.stream().toArray(Region2[]::new);
        this.prependExclusionRegions(ar);
    }

}
