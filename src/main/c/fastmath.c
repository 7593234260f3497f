/*
 * The native routines behind bratenia.ccma.application.research.JniFastMath: two costs of a line
 * shape against a signal, and the penalized non-negative least-squares fit that
 * bratenia.ccma.fit.linear.BoundedLeastSquares.fitIterative computes with ojAlgo.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

/* Error codes, indices into BoundedLeastSquares.ERROR_MESSAGES. */
#define OK 0
#define NOT_DEFINITE 3
#define OTHER_ERROR 9

/* Clips [start, stop] to the indices both arrays hold; returns 0 when nothing is left. */
static int clipRange(JNIEnv *env, jdoubleArray a, jdoubleArray b, jint *start, jint *stop)
{
    jsize length = (*env)->GetArrayLength(env, a);
    if ((*env)->GetArrayLength(env, b) < length)
        length = (*env)->GetArrayLength(env, b);
    if (*start < 0)
        *start = 0;
    if (*stop > length - 1)
        *stop = length - 1;
    return *start <= *stop;
}

/* The sum of squared differences between signal and shape over [start, stop]. */
JNIEXPORT jdouble JNICALL Java_bratenia_ccma_application_research_JniFastMath_costOfShape(
    JNIEnv *env, jclass cls, jdoubleArray signal, jdoubleArray shape, jint start, jint stop)
{
    double cost = 0.0;
    if (!clipRange(env, signal, shape, &start, &stop))
        return 0.0;
    jdouble *s = (*env)->GetDoubleArrayElements(env, signal, NULL);
    jdouble *h = (*env)->GetDoubleArrayElements(env, shape, NULL);
    for (jint k = start; k <= stop; k++)
    {
        double d = s[k] - h[k];
        cost += d * d;
    }
    (*env)->ReleaseDoubleArrayElements(env, shape, h, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, signal, s, JNI_ABORT);
    return cost;
}

/* One minus the cosine similarity of signal and shape over [start, stop]; 1 when either is zero. */
JNIEXPORT jdouble JNICALL Java_bratenia_ccma_application_research_JniFastMath_costOfShapeCos(
    JNIEnv *env, jclass cls, jdoubleArray signal, jdoubleArray shape, jint start, jint stop)
{
    double dot = 0.0, ss = 0.0, hh = 0.0;
    if (!clipRange(env, signal, shape, &start, &stop))
        return 1.0;
    jdouble *s = (*env)->GetDoubleArrayElements(env, signal, NULL);
    jdouble *h = (*env)->GetDoubleArrayElements(env, shape, NULL);
    for (jint k = start; k <= stop; k++)
    {
        dot += s[k] * h[k];
        ss += s[k] * s[k];
        hh += h[k] * h[k];
    }
    (*env)->ReleaseDoubleArrayElements(env, shape, h, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, signal, s, JNI_ABORT);
    return ss > 0.0 && hh > 0.0 ? 1.0 - dot / sqrt(ss * hh) : 1.0;
}

/* Solves the k x k positive definite system a x = b by Cholesky; a and b are overwritten, b by x. */
static int choleskySolve(double *a, double *b, int k)
{
    for (int j = 0; j < k; j++)
    {
        double d = a[j * k + j];
        double diagonal = d;
        for (int p = 0; p < j; p++)
            d -= a[j * k + p] * a[j * k + p];
        if (!(d > 1e-13 * diagonal))
            return 0;
        d = sqrt(d);
        a[j * k + j] = d;
        for (int i = j + 1; i < k; i++)
        {
            double v = a[i * k + j];
            for (int p = 0; p < j; p++)
                v -= a[i * k + p] * a[j * k + p];
            a[i * k + j] = v / d;
        }
    }
    for (int i = 0; i < k; i++)
    {
        for (int p = 0; p < i; p++)
            b[i] -= a[i * k + p] * b[p];
        b[i] /= a[i * k + i];
    }
    for (int i = k - 1; i >= 0; i--)
    {
        for (int p = i + 1; p < k; p++)
            b[i] -= a[p * k + i] * b[p];
        b[i] /= a[i * k + i];
    }
    return 1;
}

/*
 * Lawson-Hanson active set: minimizes z'Hz/2 - c'z over z >= 0 (H n x n, row-major). Work: sub
 * n*n, rhs and s n each, passive and idx n each. Returns 0 when a subsystem is not definite.
 */
static int nonNegative(const double *H, const double *c, double *z, int n,
                       double *sub, double *rhs, double *s, int *passive, int *idx)
{
    double scale = 0.0;
    for (int i = 0; i < n; i++)
    {
        z[i] = 0.0;
        passive[i] = 0;
        scale = fmax(scale, fabs(c[i]));
    }
    double tolerance = 1e-12 * scale;
    for (int outer = 0; outer < 3 * n + 3; outer++)
    {
        int entering = -1;
        double best = tolerance;
        for (int i = 0; i < n; i++)
        {
            if (passive[i])
                continue;
            double gradient = c[i];
            for (int j = 0; j < n; j++)
                gradient -= H[i * n + j] * z[j];
            if (gradient > best)
            {
                best = gradient;
                entering = i;
            }
        }
        if (entering < 0)
            break;
        passive[entering] = 1;
        for (int inner = 0; inner < 3 * n + 3; inner++)
        {
            int k = 0;
            for (int i = 0; i < n; i++)
                if (passive[i])
                    idx[k++] = i;
            for (int a = 0; a < k; a++)
            {
                for (int b = 0; b < k; b++)
                    sub[a * k + b] = H[idx[a] * n + idx[b]];
                rhs[a] = c[idx[a]];
            }
            if (!choleskySolve(sub, rhs, k))
                return 0;
            double alpha = 2.0;
            for (int a = 0; a < k; a++)
            {
                int i = idx[a];
                s[i] = rhs[a];
                if (s[i] <= 0.0)
                    alpha = fmin(alpha, z[i] - s[i] > 0.0 ? z[i] / (z[i] - s[i]) : 0.0);
            }
            if (alpha > 1.0)
            {
                for (int a = 0; a < k; a++)
                    z[idx[a]] = s[idx[a]];
                break;
            }
            /* Step towards s until the first variable reaches zero; those at zero leave the set. */
            for (int a = 0; a < k; a++)
            {
                int i = idx[a];
                double step = z[i] - s[i] > 0.0 ? z[i] / (z[i] - s[i]) : 0.0;
                if (s[i] <= 0.0 && step <= alpha)
                {
                    z[i] = 0.0;
                    passive[i] = 0;
                }
                else
                    z[i] += alpha * (s[i] - z[i]);
            }
        }
    }
    return 1;
}

/*
 * The iteration of BoundedLeastSquares.fitIterative: each pass solves the least squares of the
 * point-weighted model against the weighted observations with x >= lower, then weights the points
 * where the model exceeds the observation by the penalty (others keep their initial weight), until
 * the sum of x changes by less than 1e-5 relative or 1e-6 absolute, or the iterations run out. A
 * penalty of exactly 1 makes one pass. The model is m x n, flattened in ojAlgo's column-major
 * order, or, when transposed, its transpose so flattened (the model row by row).
 */
static int penalizedFit(const double *model, int transposed, const double *y, double *weights0,
                        const double *lower, double *x, int maxIterations, double penalty,
                        double *fitted, double *weights, int m, int n, double *buf, int *ints)
{
    double *H = buf, *c = H + n * n, *z = c + n, *sub = z + n, *rhs = sub + n * n, *s = rhs + n;
    double previousSum = 0.0;
    int solved = 0;
    if (penalty == 1.0)
        maxIterations = 1;
    memcpy(weights, weights0, m * sizeof(double));
    for (int iteration = 0; iteration < maxIterations; iteration++)
    {
        memset(H, 0, n * n * sizeof(double));
        memset(c, 0, n * sizeof(double));
        for (int r = 0; r < m; r++)
        {
            double ww = weights[r] * weights[r];
            if (ww == 0.0)
                continue;
            for (int i = 0; i < n; i++)
            {
                double ai = transposed ? model[i + r * n] : model[r + i * m];
                if (ai == 0.0)
                    continue;
                c[i] += ww * ai * y[r];
                for (int j = 0; j <= i; j++)
                    H[i * n + j] += ww * ai * (transposed ? model[j + r * n] : model[r + j * m]);
            }
        }
        for (int i = 0; i < n; i++)
            for (int j = 0; j < i; j++)
                H[j * n + i] = H[i * n + j];
        /* x = lower + z with z >= 0 */
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                c[i] -= H[i * n + j] * lower[j];
        if (!nonNegative(H, c, z, n, sub, rhs, s, ints, ints + n))
        {
            if (!solved)
                return NOT_DEFINITE;
            break;
        }
        double sum = 0.0;
        for (int i = 0; i < n; i++)
        {
            x[i] = lower[i] + z[i];
            sum += x[i];
        }
        if (solved && (fabs(sum - previousSum) / previousSum < 1e-5 || fabs(sum - previousSum) < 1e-6))
            break;
        solved = 1;
        previousSum = sum;
        for (int r = 0; r < m; r++)
        {
            fitted[r] = 0.0;
            for (int i = 0; i < n; i++)
                fitted[r] += (transposed ? model[i + r * n] : model[r + i * m]) * x[i];
            weights[r] = weights0[r] * (fitted[r] > y[r] ? penalty : 1.0);
        }
    }
    memcpy(weights0, weights, m * sizeof(double));
    return OK;
}

/*
 * adjacencyMatrix: the model (m x n, see penalizedFit); observed: m observations; solution: the m
 * initial point weights, overwritten by the last weights; baselineStarts: the lower bound of each
 * of the n coefficients; baselineHeights: the n coefficients found; tolerance: the penalty;
 * work_x, work_y: m values each (the fitted model, the current weights).
 */
JNIEXPORT jint JNICALL Java_bratenia_ccma_application_research_JniFastMath_penalizedQpSolve(
    JNIEnv *env, jclass cls, jdoubleArray adjacencyMatrix, jboolean transposed, jdoubleArray observed,
    jdoubleArray solution, jdoubleArray baselineStarts, jdoubleArray baselineHeights, jint maxIterations,
    jdouble tolerance, jdoubleArray work_x, jdoubleArray work_y)
{
    jsize m = (*env)->GetArrayLength(env, observed);
    jsize n = (*env)->GetArrayLength(env, baselineStarts);
    if (n == 0 || (*env)->GetArrayLength(env, adjacencyMatrix) != (jlong) m * n
        || (*env)->GetArrayLength(env, solution) < m || (*env)->GetArrayLength(env, baselineHeights) != n
        || (*env)->GetArrayLength(env, work_x) < m || (*env)->GetArrayLength(env, work_y) < m)
        return OTHER_ERROR;
    double *buf = malloc((2 * n * n + 4 * n) * sizeof(double));
    int *ints = malloc(2 * n * sizeof(int));
    if (buf == NULL || ints == NULL)
    {
        free(buf);
        free(ints);
        return OTHER_ERROR;
    }
    jdouble *a = (*env)->GetDoubleArrayElements(env, adjacencyMatrix, NULL);
    jdouble *y = (*env)->GetDoubleArrayElements(env, observed, NULL);
    jdouble *w0 = (*env)->GetDoubleArrayElements(env, solution, NULL);
    jdouble *lower = (*env)->GetDoubleArrayElements(env, baselineStarts, NULL);
    jdouble *x = (*env)->GetDoubleArrayElements(env, baselineHeights, NULL);
    jdouble *fitted = (*env)->GetDoubleArrayElements(env, work_x, NULL);
    jdouble *w = (*env)->GetDoubleArrayElements(env, work_y, NULL);
    int status = penalizedFit(a, transposed, y, w0, lower, x, maxIterations, tolerance, fitted, w, m, n, buf, ints);
    (*env)->ReleaseDoubleArrayElements(env, work_y, w, 0);
    (*env)->ReleaseDoubleArrayElements(env, work_x, fitted, 0);
    (*env)->ReleaseDoubleArrayElements(env, baselineHeights, x, 0);
    (*env)->ReleaseDoubleArrayElements(env, baselineStarts, lower, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, solution, w0, 0);
    (*env)->ReleaseDoubleArrayElements(env, observed, y, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, adjacencyMatrix, a, JNI_ABORT);
    free(ints);
    free(buf);
    return status;
}
