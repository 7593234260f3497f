/*
 * Holds shared range constants: Region2 values that pair a minimum and maximum, and
 * ParameterFormat values built from a minimum, a maximum and two integers. All are initialised
 * once, in textual order, when the class loads, so fields built from earlier ones must stay below
 * them. halfWindowMin reads a preference during that load, so later preference changes do not
 * affect it.
 */
package bratenia.ccma.application;

import bratenia.ccma.application.prefs.Preferences;
import bratenia.ccma.core.params.Bounds;
import bratenia.ccma.core.params.ParameterFormat;
import bratenia.ccma.core.params.PrimaryLimits;
import bratenia.ccma.core.params.SecondaryLimits;
import bratenia.utils.ranges.Region2;

/**
 * Contains constants for parameters which can be potentially used throughout the application.
 */
public final class ParameterRanges
{
	/**
	 * signedRange and signedRangeAlias have equal bounds but are separate objects, while
	 * signedRangeCopy shares the alias instance.
	 */
	public static final Region2 signedRange = new Region2(-999.0, 999.0);
	/**
	 * defaultRangeAlias refers to this same instance.
	 */
	public static final ParameterFormat signedRangeCoarse = ParameterFormat.create(-999.0, 999.0, 1, 5);
	public static final ParameterFormat kelvinRange = ParameterFormat.create(273.0, 333.0, 2, 2);

	/**
	 * The limits come from the Bounds values rather than literals, so changing Bounds changes this
	 * format.
	 */
	public static final ParameterFormat boundedRange = ParameterFormat.create(Bounds.LOWER.value(), Bounds.UPPER.value(), 2, 2);
	public static final ParameterFormat phRange = ParameterFormat.create(0.0, 14.0, 2, 2);
	/**
	 * massWindow below is built from these endpoints, giving 15 to 2000.
	 */
	public static final Region2 massRange = new Region2(15.0, 2000.0);
	public static final ParameterFormat massWindow = ParameterFormat.create(massRange.getMin(), massRange.getMax(), 2, 2);
	/**
	 * This overload takes long limits and no digit counts; the range starts at 1, so zero is
	 * outside it.
	 */
	public static final ParameterFormat positiveLongRange = ParameterFormat.create(1L, Long.MAX_VALUE);
	/**
	 * primaryRange and secondaryRange take their limits from the PrimaryLimits and SecondaryLimits
	 * ranges.
	 */
	public static final ParameterFormat primaryRange = ParameterFormat.create(PrimaryLimits.RANGE.getMin(), PrimaryLimits.RANGE.getMax(), 4, 4);
	public static final ParameterFormat secondaryRange = ParameterFormat.create(SecondaryLimits.RANGE.getMin(), SecondaryLimits.RANGE.getMax(), 0, 4);
	public static final ParameterFormat largeRange = ParameterFormat.create(0.0, 999999.0, 1, 6);
	/**
	 * smallPositiveRange and smallPositiveRangeFine share bounds of 0.01 to 1000, as do the next
	 * pair with 0 to 5000.
	 */
	public static final Region2 smallPositiveRange = new Region2(0.01, 1000.0);
	public static final ParameterFormat smallPositiveRangeFine = ParameterFormat.create(0.01, 1000.0, 1, 4);
	public static final Region2 zeroToFiveThousand = new Region2(0.0, 5000.0);
	public static final ParameterFormat zeroToFiveThousandCoarse = ParameterFormat.create(0.0, 5000.0, 1, 5);


	/**
	 * Same bounds as {@code ParameterRanges.signedRange}.
	 */
	public static final Region2 signedRangeAlias = new Region2(-999.0, 999.0);

	/**
	 * @see {@code ParameterRanges.signedRangeCoarse}
	 */
	public static final ParameterFormat defaultRangeAlias = ParameterRanges.signedRangeCoarse;

	/**
	 * Minimum and maximum are both 0, so the range holds only zero.
	 */
	public static final ParameterFormat zeroRange = ParameterFormat.create(0.0, 0.0, 1, 4);
	/**
	 * Minimum half window value.
	 */
	public static final double halfWindowMin = new Region2(1e-7, 1000.0).clamp(Preferences.getDouble("platform.library.xform.halfwindow.min"));
	/**
	 * Same bounds as smallPositiveRange but a separate object; unitRangeDerived, unitRangeCopy and
	 * unitRangeBounded all depend on it and must stay below it.
	 */
	public static final Region2 unitRange = new Region2(0.01, 1000.0);

	/**
	 * Range of positive float values.
	 */
	public static final Region2 floatRange = new Region2(Float.MIN_VALUE, Float.MAX_VALUE);

	/**
	 * Format for {@code ParameterRanges.unitRange}.
	 */
	public static final ParameterFormat unitRangeDerived = ParameterFormat.create(unitRange.getMin(), unitRange.getMax(), 2, 2);
	/**
	 * Copy of {@link ParameterRanges#signedRangeAlias}.
	 */
	public static final Region2 signedRangeCopy = ParameterRanges.signedRangeAlias;
	/**
	 * A tenth of the secondary maximum: a maximum of 200 gives 20.
	 */
	public static final double maxScaleTenth = SecondaryLimits.RANGE.getMax() * 0.1;
	/**
	 * tinyRange and tinyRangeBounded use maxScaleTenth as their maximum, so they must stay after
	 * it.
	 */
	public static final Region2 tinyRange = new Region2(0.0001, maxScaleTenth);
	public static final ParameterFormat tinyRangeBounded = ParameterFormat.create(0.0001, maxScaleTenth, 0, 4);
	public static final ParameterFormat microRange = ParameterFormat.create(1e-6, 1000.0, 2, 6);
	/**
	 * Copy of unit range.
	 */
	public static final Region2 unitRangeCopy = ParameterRanges.unitRange;
	/**
	 * Format for the copy of our unit range.
	 */
	public static final ParameterFormat unitRangeBounded = ParameterFormat.create(unitRangeCopy.getMin(), unitRangeCopy.getMax(), 2, 2);
	/**
	 * Spans 0.2, from 4.68 to 4.88.
	 */
	public static final Region2 narrowRange = new Region2(4.68, 4.88);
}
