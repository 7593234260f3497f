package bratenia.ccma.core.model.transform;

import bratenia.ccma.core.display.CompoundColor;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.units.Concentration;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The profile of a spectrum: for each profiled compound its concentration, the shift of each of
 * its clusters (ppm, from the library position), its status, and whether it is assigned (fitted
 * or set by the user) or marked.
 */
public class IdealTransforms
{
    /**
     * One shared zero concentration, for unfitted compounds and for compounds not profiled.
     */
    private static final Concentration NONE = Concentration.of(0.0);

    /** One compound's transform. */
    public static final class Transform
    {
        /**
         * These defaults are the unchanged state that hasChanges compares against, so a new field
         * needs a default that equals itself.
         */
        Concentration concentration = NONE;
        double[] shifts = new double[0];
        CompoundStatus status = new CompoundStatus();
        boolean assigned;
        boolean marked;

        Transform()
        {
        }

        /**
         * Shifts and status get their own instances, so editing the copy leaves the original's
         * arrays and status unchanged.
         */
        Transform(Transform other)
        {
            concentration = other.concentration;
            shifts = other.shifts.clone();
            status = new CompoundStatus(other.status);
            assigned = other.assigned;
            marked = other.marked;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof Transform))
                return false;
            Transform t = (Transform) o;
            return concentration.equals(t.concentration) && Arrays.equals(shifts, t.shifts) && status.equals(t.status)
                    && assigned == t.assigned && marked == t.marked;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(concentration, Arrays.hashCode(shifts), status, assigned, marked);
        }
    }

    /**
     * A LinkedHashMap, so getCompounds lists compounds in the order they were first added.
     * Equality ignores that order.
     */
    private final Map<Compound, Transform> transforms = new LinkedHashMap<>();

    public IdealTransforms()
    {
    }

    public IdealTransforms(IdealTransforms other)
    {
        // Each transform is copied and the compound keys are shared.
        other.transforms.forEach((c, t) -> transforms.put(c, new Transform(t)));
    }

    /**
     * Creates the default entry on demand. Setters go through this and so profile the compound;
     * getters do not.
     */
    private Transform transform(Compound compound)
    {
        return transforms.computeIfAbsent(compound, c -> new Transform());
    }

    /** Adds the compound, unfitted and unshifted, when it is not profiled yet. */
    public void add(Compound compound)
    {
        transform(compound);
    }

    public void remove(Compound compound)
    {
        transforms.remove(compound);
    }

    public Set<Compound> getCompounds()
    {
        // A read-only view of the live key set, so it follows later adds and removes.
        return Collections.unmodifiableSet(transforms.keySet());
    }

    public int getCount()
    {
        return transforms.size();
    }

    public boolean contains(Compound compound)
    {
        return transforms.containsKey(compound);
    }

    /** Drops the compound's fitted concentration. */
    public void clear(Compound compound)
    {
        // A compound that is not profiled is ignored. Shifts, status and mark are kept.
        Transform t = transforms.get(compound);
        if (t != null)
        {
            t.concentration = NONE;
            t.assigned = false;
        }
    }

    public Concentration getConcentration(Compound compound)
    {
        Transform t = transforms.get(compound);
        return t == null ? NONE : t.concentration;
    }

    public void setConcentration(Compound compound, Concentration concentration)
    {
        Transform t = transform(compound);
        t.concentration = concentration;
        // Assigned even when the concentration set is zero, so a set 0 differs from a cleared one.
        t.assigned = true;
    }

    public void setConcentrations(Map<Compound, Concentration> concentrations)
    {
        // Each entry profiles its compound if it is absent.
        concentrations.forEach(this::setConcentration);
    }

    /** The shift of one cluster in ppm; 0 when none is set. */
    public double getShift(Compound compound, int cluster)
    {
        Transform t = transforms.get(compound);
        // A cluster beyond the stored shifts reads as 0. A negative cluster is not allowed.
        return t == null || cluster >= t.shifts.length ? 0.0 : t.shifts[cluster];
    }

    public double[] getShifts(Compound compound)
    {
        Transform t = transforms.get(compound);
        // Returns a copy, so editing the array does not change the profile.
        return t == null ? new double[0] : t.shifts.clone();
    }

    public void setShifts(Compound compound, double[] shifts)
    {
        // Stores a copy, so the caller's array can be reused afterwards.
        transform(compound).shifts = shifts.clone();
    }

    /** The compound's status; a detached default one when it is not profiled (add it before setting one). */
    public CompoundStatus getStatus(Compound compound)
    {
        Transform t = transforms.get(compound);
        // For a profiled compound this is the live status, and changing it changes the profile.
        // The detached default status is discarded, along with any change made to it.
        return t == null ? new CompoundStatus() : t.status;
    }

    /** The compound's custom colour, or the default colour when it has none. */
    public CompoundColor getColor(Compound compound)
    {
        Transform t = transforms.get(compound);
        return t == null || t.status.getCustomColor() == null ? CompoundColor.DEFAULT : t.status.getCustomColor();
    }

    public boolean isAssigned(Compound compound)
    {
        Transform t = transforms.get(compound);
        return t != null && t.assigned;
    }

    public boolean isMarked(Compound compound)
    {
        Transform t = transforms.get(compound);
        return t != null && t.marked;
    }

    public void setMarked(Compound compound, boolean marked)
    {
        // Profiles the compound even when marked is false.
        transform(compound).marked = marked;
    }

    /** Whether the compound differs from its default state: unfitted, unshifted, unmarked. */
    public boolean hasChanges(Compound compound)
    {
        Transform t = transforms.get(compound);
        // An absent compound has no changes. A profiled one has changes when any field differs
        // from a new Transform.
        return t != null && !t.equals(new Transform());
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IdealTransforms && ((IdealTransforms) o).transforms.equals(transforms);
    }

    @Override
    public int hashCode()
    {
        return transforms.hashCode();
    }
}
