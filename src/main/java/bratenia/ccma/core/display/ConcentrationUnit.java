package bratenia.ccma.core.display;

/**
 * The units the compound table shows concentrations in; profiles hold mM.
 */
public enum ConcentrationUnit
{
    MMOL_PER_LITRE("mM"),
    MICROMOL_PER_LITRE("\u00b5M"),
    MG_PER_DLITRE("mg/dL");

    private final String label;

    ConcentrationUnit(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    /** A concentration in mM in this unit; the molar mass (g/mol) is needed for mg/dL. */
    public double fromMillimolar(double millimolar, double molarMass)
    {
        switch (this)
        {
        case MICROMOL_PER_LITRE:
            return millimolar * 1000.0;
        case MG_PER_DLITRE:
            // Example: 2 mM of a 180 g/mol compound is 2 * 180 / 10 = 36 mg/dL. The molar mass is
            // read only for mg/dL.
            return millimolar * molarMass / 10.0;
        default:
            return millimolar;
        }
    }
}
