package bratenia.ccma.fit.linear;

import bratenia.utils.logging.Logger;
import bratenia.utils.arrays.ArrayUtils2;
import bratenia.utils.tasks.QpConstraints;
import bratenia.utils.tasks.QpProblem;
import bratenia.utils.ranges.Region2;

import java.util.List;

import org.ojalgo.array.ArrayR064;
import org.ojalgo.array.DenseArray;
import org.ojalgo.matrix.MatrixR064;
import org.ojalgo.matrix.store.Primitive64Store;
import org.ojalgo.matrix.store.SparseStore;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.convex.ConvexSolver;

/**
 * Bounded linear least squares built on the ojAlgo convex solver, with an iteratively reweighted
 * loop on top that penalizes over-fitting.
 */
public class BoundedLeastSquares
{
    // iterate loop max
    static int maxIterations = 500;
    
    // verbose output
    static boolean logEnabled =true;

    // convert return code into error message
    public static final String[] ERROR_MESSAGES = new String[] {
        
        "no error",
        "Infeasible problem",
        
        "The Linear system is undetermined (fewer equations than unknwons.",
        "The Linear system is not positive semi-definnite.",
        "No compounds could be found in the specifed region(s).",
        "Cancel by user from the interface",
        "",
        "",
        "",
        "",
        
      };
    
    /**
     * Iteratively reweighted bounded least squares fit: points where the fitted model exceeds the response are
     * weighted by the penalty factor in the next iteration.
     * 
     * @param modelMat : the model matrix
     * @param scaleModel : not used
     * @param response : the response vector
     * @param givenWeights : the initial point weights, or null for all 1.0
     * @param bounds : the lower and upper bound of each coefficient
     * @param maxIterations : the maximum number of iterations
     * @param pf : the penalty factor; 1.0 means a single iteration
     * @param progress : the progress handler, may be null
     * @param tracker : tells whether the user cancelled
     * @return the fit result
     */
    public static QpResult fitIterative(
            SparseStore modelMat
    ,   boolean scaleModel
    ,   DenseArray response
    ,   double[] givenWeights
    ,   List<Region2> bounds
    ,   int maxIterations
    ,   double pf
    ,	QpProblem progress
    ,	QpConstraints tracker

        )
    {
        // initialization
        final int n = response.size();

        SparseStore weightMatrix = SparseStore.R064.make(n, n);

        QpResult result = new QpResult();
        QpResult prevResult = new QpResult();

        // weighted response
        DenseArray weightedResponse = ArrayR064.FACTORY.make(n);

        // model times the current solution
        Primitive64Store fitted = Primitive64Store.FACTORY.make(n, 1);
        // weightedModel receives the row-weighted model, diag(w) times modelMat, in each iteration.
        SparseStore weightedModel = SparseStore.R064.make(modelMat);
        
        // point weights, all 1.0 unless provided
        DenseArray weights;

        if (givenWeights == null)
        {
            weights = ArrayR064.FACTORY.make(n);
            weights.fillAll(1.0);
        }
        else
        {
            weights = ArrayR064.FACTORY.copy(givenWeights);
        }
        
        // the initial weights, the base of each reweighting
        DenseArray initialWeights = ArrayR064.FACTORY.copy(weights);
        
        int l;

        // A factor of exactly 1.0 leaves every weight unchanged, so a second pass would repeat the
        // first and only one pass is made.
        if (pf == 1.0 )
        {
            maxIterations = 1;
        }

        for (int i = 0; i < maxIterations; ++i)
        {
            // allow the main UI to tell us to stop
            if (tracker.isCancelled())
            {
                // index of "Cancel by user from the interface"
                result.setErrorCode(5);
                break;
            }
            
            Logger.log(logEnabled, "doing iteration " + i);
            // weight the response by the current point weights

            for (l = 0; l < n; l++)
            {
                weightedResponse.set(l, (Double) response.get(l) * (Double) weights.get(l));
            }

            // The diagonal is filled with the weights, so both the model rows and the response are
            // weighted in the same way.
            weightMatrix.fillDiagonal(weights);

            weightMatrix.multiply(modelMat, weightedModel);
            
            if (i > 0)
            {
               prevResult = result;
            }
            
            // solve the weighted bounded problem
            result = solveBounded(weightedModel, weightedResponse, bounds);
            
            result.setIterations(i);

            // When the solver fails, the previous iteration's result is returned instead. On the
            // first iteration the failed result is returned, with its error code.
            if (result.getCoefficients() == null)
            {
                if (i > 0)
                    result = prevResult;
                break;
            }

            double[] resultCoeffs = result.getCoefficients();
            if ( i > 0 ) {
                double currSum = ArrayUtils2.sum(resultCoeffs);
                double prevSum = ArrayUtils2.sum(prevResult.getCoefficients());
                
                // stop when the total changes by less than 1E-5 relative or 1E-6 absolute
                if ( ((Math.abs(currSum - prevSum)/prevSum) < 1.0e-5) || ((Math.abs(currSum - prevSum)) < 1.0e-6) ) {
                    break;
                }
            }

            // don't modify result
            DenseArray tmpArray= ArrayR064.FACTORY.copy(resultCoeffs);

            fitted.reset();
            modelMat.multiply(tmpArray, fitted);
            
            // penalize the points where the model exceeds the response
            for (int j = 0; j < n; j++)
            {
                double weightVal = 1;
                // Points where the model exceeds the data get weight pf; all others return to
                // their initial weight. Weights are rebuilt from initialWeights each pass and are
                // not compounded.
                if (fitted.get(j) > (Double) response.get(j))
                {
                    weightVal = pf;
                }
                // new weighting from the initial weights
                weights.set(j, (Double) initialWeights.get(j) * weightVal);
            }
            
            if (progress != null) {
                // Progress is the fraction of maxIterations done, so it may stop short of 1.0 when
                // the loop converges early.
                progress.setProgress((double)(i+1) / (double)maxIterations);
            }
        }
        
        double[] coefficients = result.getCoefficients();
        // make sure no results are < 0 
        if (coefficients != null) {
            // Negative coefficients are clamped to zero in place, changing the array held by the
            // result.
            for ( int m = 0; m < result.getCoefficients().length; m++ ) {
                coefficients[m] = Math.max(0, coefficients[m]);
            }
        }
        
        return( result);

    } // end of iterative Fit routine

    /**
     * Solve the least squares problem under the lower and upper bounds of each coefficient
     * 
     * @param model : the model response matrix
     * @param response : the response vector
     * @param bounds : the bound constraints
     * @return the solution and error code
     */
    public static QpResult solveBounded(
            SparseStore model
    ,   DenseArray response
    ,   List<Region2> bounds
        )
    {

        // summarize the model matrix

        Logger.log(logEnabled, "model has dimensions " + model.countRows() + " x " + model.countColumns());
        Logger.log(logEnabled, "response vector has dimensions " + response.size());

        // matDimension is always 0, so the variable count is always the number of model columns.
        int matDimension = 0;
        QpResult retVal = new QpResult(null, 0);

        int numVar = (int) model.countColumns();
        if (matDimension != 0) {
            numVar = (int) model.countRows();
        }

        MatrixR064 bigIdent = MatrixR064.FACTORY.makeEye(2 * numVar, numVar);
        MatrixR064 leftEye = bigIdent.multiply(-1.0);

        MatrixR064 smallIdent = MatrixR064.FACTORY.makeEye(numVar, numVar);
        
        MatrixR064 b1Mat = leftEye.superimpose(numVar, 0, smallIdent);

        Primitive64Store b0Mat = Primitive64Store.FACTORY.make(2 * numVar, 1);
        
        // negated lower bounds, then upper bounds

        for (int k = 0; k < numVar; k++) {
            b0Mat.set(k, -bounds.get(k).getLower());
            b0Mat.set(k + numVar, bounds.get(k).getUpper());       
        }

        // b0Mat will be the inequality value vector

        // form the quadratic objective value matrix H
        Primitive64Store objectiveH = Primitive64Store.FACTORY.make(numVar, numVar);
        
        // H = AᵀA is the quadratic term of ||Ax - y||².
        model.transpose().multiply(model, objectiveH);
        
        // form the linear objective vector
        Primitive64Store objectiveCvect = Primitive64Store.FACTORY.make(numVar, 1);
        // The linear term passed to the solver is Aᵀy with no scaling, because the result of the
        // -2.0 multiply below is discarded.
        model.transpose().multiply(response, objectiveCvect);
        
        // the scaled copy is not used
        objectiveCvect.multiply(-2.0);
        
        ConvexSolver.Builder builder = ConvexSolver.newBuilder().objective(objectiveH, objectiveCvect);
        builder.inequalities(b1Mat, b0Mat);

        ConvexSolver solver = builder.build();
        Optimisation.Result optResult = null;
        try
        {
            optResult = solver.solve();
            retVal.setCoefficients(optResult.toRawCopy1D());
            // a failed solve returns no coefficients: "Infeasible problem", or 9 for any other failure
            if (optResult.getState().isFailure()) {
                retVal.setCoefficients(null);
                retVal.setErrorCode(optResult.getState() == Optimisation.State.INFEASIBLE ? 1 : 9);
            }
        }
        catch (Exception ex )
        {
            Logger.log("output from BoundedLinearLeastSquares");
            Logger.log(ex);
            Logger.log("return code= " + ex.toString() );
            retVal.setCoefficients( null);
            // The error is classified by matching the exception text, so a change in the solver's
            // message would move the error to code 9.
            if ( ex.toString().contains("Not positive semi-definite matrix") ) {
                // index of the "not positive semi-definite" message
                retVal.setErrorCode( 3);                
            }
            else {
                retVal.setErrorCode( 9);                                
            }

        }
        
        return (retVal);
        
    }
 
}
