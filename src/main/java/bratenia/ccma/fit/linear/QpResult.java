package bratenia.ccma.fit.linear;

/**
 * The outcome of a quadratic-programming fit: the coefficients (null on failure), an error code
 * indexing BoundedLeastSquares.ERROR_MESSAGES, the iteration count, and the native solver's
 * solution and exit flag. The native solver's exit flag is such an error code, and its solution
 * is the coefficients (none when the flag tells of an error).
 */
public class QpResult
{
    private double[] coefficients;
    private int errorCode;
    private int iterations;
    private int exitFlag;
    private double[] solution;

    public QpResult()
    {
    }

    /**
     * Iterations and exit flag stay 0 and the solution stays null.
     */
    public QpResult(double[] coefficients, int errorCode)
    {
        this.coefficients = coefficients;
        this.errorCode = errorCode;
    }

    public double[] getCoefficients()
    {
        return coefficients;
    }

    public void setCoefficients(double[] coefficients)
    {
        this.coefficients = coefficients;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public int getIterations()
    {
        return iterations;
    }

    public void setIterations(int iterations)
    {
        this.iterations = iterations;
    }

    public int getExitFlag()
    {
        return exitFlag;
    }

    public void setExitFlag(int exitFlag)
    {
        this.exitFlag = exitFlag;
        // The exit flag doubles as the error code, so both read the same after the native solver
        // reports.
        this.errorCode = exitFlag;
    }

    public double[] getSolution()
    {
        return solution;
    }

    public void setSolution(double[] solution)
    {
        this.solution = solution;
        // The solution becomes the coefficients only when the exit flag is 0. So setExitFlag must
        // come before setSolution; called the other way round, coefficients follow the old flag,
        // which is 0 by default.
        this.coefficients = exitFlag == 0 ? solution : null;
    }
}
