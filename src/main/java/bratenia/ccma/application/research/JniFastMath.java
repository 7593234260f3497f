package bratenia.ccma.application.research;

import bratenia.ccma.fit.linear.QpResult;
import bratenia.utils.logging.Logger;
import bratenia.utils.arrays.ArrayUtils2;
import bratenia.utils.tasks.QpConstraints;
import bratenia.utils.tasks.QpProblem;
import bratenia.utils.ranges.Bounds;
import bratenia.utils.ranges.Region2;

import java.util.List;

import org.ojalgo.array.DenseArray;
import org.ojalgo.matrix.store.SparseStore;

/**
 * Thin wrappers over native routines. Array sizes and index ranges must match what the native code
 * reads.
 */
public class JniFastMath {
  private static native double costOfShape(final double[] signal,
                                          final double[] shape,
                                                     int start,
                                                     int stop);

  private static native double costOfShapeCos(final double[] signal,
                                             final double[] shape,
                                                        int start,
                                                        int stop);
  
  private static native int penalizedQpSolve(final double[] adjacencyMatrix,
                                                        boolean transposed,
                                            final double[] observed,
                                                   double[] solution,
                                            final double[] baselineStarts,
                                            final double[] baselineHeights,
                                                       int maxIterations,
                                                    double tolerance,
                                                   double[] work_x,
                                                   double[] work_y);

  /**
   * The region's start and end are passed unchanged as the index range.
   */
  public static double shapeCost(double[] signal, double[] shape, Bounds regionToCheck) {
    return costOfShape(signal, shape, regionToCheck.getStart(), regionToCheck.getEnd());
  }
  
  public static double cosineShapeCost(double[] signal, double[] shape, Bounds regionToCheck) {
    return costOfShapeCos(signal, shape, regionToCheck.getStart(), regionToCheck.getEnd());
  }
  
  /**
   * Flattens the ojalgo inputs into plain arrays for the native solver. The returned solution
   * holds one height per baseline region, clamped to zero or above.
   */
  public static QpResult solveQp(final SparseStore adjacencyMatrix,              // size: m x n
                                 final boolean transposedOrNot,                  // key: is matrix transposed?
                                 final DenseArray observationVector,             // size: m x 1
                                 final double[] solution,                        // size: n x 1 (initialized)
                                 final List<Region2> baselineRegions,            // starts of baseline segment regions
                                 int maxIterations,
                                 double tolerance,
                                 QpProblem qpp,
                                 QpConstraints constraints) {
    
    Logger.log("calling JNI to execute  QP");

    int nRows = observationVector.size();
    // One unknown per baseline region, so nCols sizes both the starts and the heights arrays.
    int nCols = baselineRegions.size();

    double[] solutionArray = new double[nRows];
    double[] work_x = new double[nRows];
    double[] work_y = new double[nRows];
    double[] baselineHeights = new double[nCols];
    double[] baselineStarts = new double[nCols];

    // First, initialize a starting guess for solution (all ones when none is given).
    if (solution == null) {
      // With no guess given, the starting solution is all ones.
      ArrayUtils2.fill(solutionArray, 1.0);
    }

    else {     // a value for solution was passed in
      // The caller's guess is copied, so the passed array is left untouched. It needs at least
      // nRows entries or arraycopy throws.
      System.arraycopy(solution, 0, solutionArray, 0, nRows);
    }

    // Extract the baseline region starting positions
    for (int i=0; i<nCols; ++i) { baselineStarts[i] = baselineRegions.get(i).getStart(); }

    QpResult solverResult = new QpResult();

	  // toRawCopy1D flattens the matrix, and the transposed flag tells the native side how to
	  // index it.
	  int exitFlag = JniFastMath.penalizedQpSolve(adjacencyMatrix.toRawCopy1D(),    // -- input:  1-D version of big process matrix
	                                              transposedOrNot,                  // -- input:  is matrix transposed?
	                                              observationVector.toRawCopy1D(),  // -- input:  small observation vector
	                                              solutionArray,                    // -- in/out: Initialized solution (gets overwritten)
	                                              baselineStarts,                   // -- input:  starting indexes of baseline Qp regions
	                                              baselineHeights,                  // -- output: resulting baseline peak heights
	                                              maxIterations,                    // -- input:  iteration limit
	                                              tolerance,                        // -- input:  convergence cutoff
	                                              work_x,                           // -- work space (for non-negative QP solver)
	                                              work_y);                          // -- work space (for non-negative QP solver)

	  Logger.log("came back with exitFlag= " + exitFlag);
    solverResult.setExitFlag(exitFlag);              // -- status code
    solverResult.setSolution(baselineHeights);         // -- solution array: the heights of the baseline Qp peaks
    double[] h = solverResult.getSolution();
    // Negative heights from the solver are clamped to zero.
    for (int i=0; i<solverResult.getSolution().length; ++i) {
      h[i] = Math.max(0.0, h[i]);           //  be sure there's no negative numbers in it
    }
    return solverResult;
  }
}
