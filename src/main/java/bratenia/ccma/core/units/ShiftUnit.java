package bratenia.ccma.core.units;

/**
 * Units of a position on the chemical shift axis.
 */
public enum ShiftUnit
{
    PPM,
    PTS
}
