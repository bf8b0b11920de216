/*
 * Stand-in for the native colour library "jencolorlib" (loaded with "jencolorlib-prebuilt" by
 * de.zalmetix.android.jencolorlib.jniWrapper), which is not in the tree. It implements only the
 * native methods the app calls (Accounts, Statemachine, ColorMeasurement, ColorMeasurementDelta)
 * and computes every answer from its arguments.
 */
#include <jni.h>
#include <math.h>

/* D65 white, CIE 1931 2 degree observer, Y scaled to 100 */
#define WHITE_X 95.047
#define WHITE_Y 100.0
#define WHITE_Z 108.883
#define LAB_E (216.0 / 24389.0)
#define LAB_K (24389.0 / 27.0)

/*
 * CIE 1931 2 degree colour-matching functions xbar, ybar, zbar and the relative spectral power
 * of illuminant D65, every 5 nm from 420 to 670 nm (the range the callers pass).
 */
#define TAB_WL0 420
#define TAB_STEP 5
#define TAB_N 51
static const double TAB[TAB_N][4] = {
	{0.134380, 0.004000, 0.645600, 93.4318},
	{0.214770, 0.007300, 1.039050, 90.0570},
	{0.283900, 0.011600, 1.385600, 86.6823},
	{0.328500, 0.016840, 1.622960, 95.7736},
	{0.348280, 0.023000, 1.747060, 104.865},
	{0.348060, 0.029800, 1.782600, 110.936},
	{0.336200, 0.038000, 1.772110, 117.008},
	{0.318700, 0.048000, 1.744100, 117.410},
	{0.290800, 0.060000, 1.669200, 117.812},
	{0.251100, 0.073900, 1.528100, 116.336},
	{0.195360, 0.090980, 1.287640, 114.861},
	{0.142100, 0.112600, 1.041900, 115.392},
	{0.095640, 0.139020, 0.812950, 115.923},
	{0.057950, 0.169300, 0.616200, 112.367},
	{0.032010, 0.208020, 0.465180, 108.811},
	{0.014700, 0.258600, 0.353300, 109.082},
	{0.004900, 0.323000, 0.272000, 109.354},
	{0.002400, 0.407300, 0.212300, 108.578},
	{0.009300, 0.503000, 0.158200, 107.802},
	{0.029100, 0.608200, 0.111700, 106.296},
	{0.063270, 0.710000, 0.078250, 104.790},
	{0.109600, 0.793200, 0.057250, 106.239},
	{0.165500, 0.862000, 0.042160, 107.689},
	{0.225750, 0.914850, 0.029840, 106.047},
	{0.290400, 0.954000, 0.020300, 104.405},
	{0.359700, 0.980300, 0.013400, 104.225},
	{0.433450, 0.994950, 0.008750, 104.046},
	{0.512050, 1.000000, 0.005750, 102.023},
	{0.594500, 0.995000, 0.003900, 100.000},
	{0.678400, 0.978600, 0.002750, 98.1671},
	{0.762100, 0.952000, 0.002100, 96.3342},
	{0.842500, 0.915400, 0.001800, 96.0611},
	{0.916300, 0.870000, 0.001650, 95.7880},
	{0.978600, 0.816300, 0.001400, 92.2368},
	{1.026300, 0.757000, 0.001100, 88.6856},
	{1.056700, 0.694900, 0.001000, 89.3459},
	{1.062200, 0.631000, 0.000800, 90.0062},
	{1.045600, 0.566800, 0.000600, 89.8026},
	{1.002600, 0.503000, 0.000340, 89.5991},
	{0.938400, 0.441200, 0.000240, 88.6489},
	{0.854450, 0.381000, 0.000190, 87.6987},
	{0.751400, 0.321000, 0.000100, 85.4936},
	{0.642400, 0.265000, 0.000050, 83.2886},
	{0.541900, 0.217000, 0.000030, 83.4939},
	{0.447900, 0.175000, 0.000020, 83.6992},
	{0.360800, 0.138200, 0.000010, 81.8630},
	{0.283500, 0.107000, 0.000000, 80.0268},
	{0.218700, 0.081600, 0.000000, 80.1207},
	{0.164900, 0.061000, 0.000000, 80.2146},
	{0.121200, 0.044580, 0.000000, 81.2462},
	{0.087400, 0.032000, 0.000000, 82.2778}
};

/* column c of TAB at wavelength wl, linear between the 5 nm rows, 0 outside 420..670 nm */
static double tab_at(double wl, int c)
{
	double p = (wl - TAB_WL0) / TAB_STEP;
	int i = (int)floor(p);
	if (p < 0 || p > TAB_N - 1)
		return 0;
	if (i >= TAB_N - 1)
		return TAB[TAB_N - 1][c];
	return TAB[i][c] + (p - i) * (TAB[i + 1][c] - TAB[i][c]);
}

static double lab_f(double t)
{
	return t > LAB_E ? cbrt(t) : (LAB_K * t + 16.0) / 116.0;
}

/* L* from Y/Yn: 116 cbrt(t) - 16, or 24389/27 t at and below 216/24389 (the same curve) */
static double lab_l(double t)
{
	return t > LAB_E ? 116.0 * cbrt(t) - 16.0 : LAB_K * t;
}

static jsize triples(JNIEnv *env, jdoubleArray a, jdoubleArray b, jlong n)
{
	jsize la = (*env)->GetArrayLength(env, a) / 3, lb = (*env)->GetArrayLength(env, b) / 3;
	jsize m = la < lb ? la : lb;
	return n < m ? (jsize)n : m;
}

JNIEXPORT jstring JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_Version(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "jencolorlib stand-in 1.0");
}

/*
 * Called as (spectra[7], type 1, useEmissiveData 0, 420, 670, 6, illum {} , xyz[3]) - the order of
 * the caller's comment and of the declared parameter names. The spectrum is reflectance or
 * transmittance (not emissive), sampled at wl0 + i*(wlN-wl0)/steps for i = 0..steps ("stepsize" 6
 * over 7 channels gives 41.67 nm spacing). The illuminant array is empty, so D65 is used:
 *   X = k * sum S(l) R(l) xbar(l), Y, Z likewise with ybar, zbar, k = 100 / sum S(l) ybar(l)
 * so a flat spectrum of 1 gives Y = 100. The table is interpolated to the sample wavelengths.
 * Writes xyz[0..2] = X, Y, Z; returns 0, or -1 when the arguments give no samples.
 */
JNIEXPORT jint JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_JCLSpectraToXYZ(JNIEnv *env, jobject self,
		jdoubleArray spec, jint type, jint emissive, jint wl0, jint wlN, jint steps, jdoubleArray illum, jdoubleArray xyz)
{
	jsize n = (*env)->GetArrayLength(env, spec);
	double r[64], out[3] = {0, 0, 0}, ks = 0;
	int i;
	if (steps < 1 || n < 1 || (*env)->GetArrayLength(env, xyz) < 3)
		return -1;
	if (n > steps + 1)
		n = steps + 1;
	if (n > 64)
		n = 64;
	(*env)->GetDoubleArrayRegion(env, spec, 0, n, r);
	for (i = 0; i < n; i++)
	{
		double wl = wl0 + i * (double)(wlN - wl0) / steps;
		double s = tab_at(wl, 3);
		out[0] += s * r[i] * tab_at(wl, 0);
		out[1] += s * r[i] * tab_at(wl, 1);
		out[2] += s * r[i] * tab_at(wl, 2);
		ks += s * tab_at(wl, 1);
	}
	for (i = 0; i < 3; i++)
		out[i] = ks > 0 ? out[i] * 100.0 / ks : 0;
	(*env)->SetDoubleArrayRegion(env, xyz, 0, 3, out);
	return 0;
}

/*
 * (xyz, xyY, iSize triples, observer 0): x = X/(X+Y+Z), y = Y/(X+Y+Z), Y = Y into
 * xyY[3i..3i+2]. For X+Y+Z = 0, x and y are the D65 white chromaticity.
 */
JNIEXPORT jint JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_JCLXYZ2XYY(JNIEnv *env, jobject self,
		jdoubleArray pX, jdoubleArray pY, jlong iSize, jint obs)
{
	jsize n = triples(env, pX, pY, iSize), i;
	for (i = 0; i < n; i++)
	{
		double v[3], o[3], s;
		(*env)->GetDoubleArrayRegion(env, pX, 3 * i, 3, v);
		s = v[0] + v[1] + v[2];
		o[0] = s != 0 ? v[0] / s : WHITE_X / (WHITE_X + WHITE_Y + WHITE_Z);
		o[1] = s != 0 ? v[1] / s : WHITE_Y / (WHITE_X + WHITE_Y + WHITE_Z);
		o[2] = v[1];
		(*env)->SetDoubleArrayRegion(env, pY, 3 * i, 3, o);
	}
	return 0;
}

/*
 * (xyz, lab, iSize triples, 1, 0, 0): CIE 1976 L*a*b* against D65 (Xn, Yn, Zn above):
 *   f(t) = cbrt(t) if t > 216/24389, else (24389/27 * t + 16) / 116
 *   L* = 116 f(Y/Yn) - 16 (= 24389/27 Y/Yn in the linear part), a* = 500 (f(X/Xn) - f(Y/Yn)), b* = 200 (f(Y/Yn) - f(Z/Zn))
 * into lab[3i..3i+2]. The remaining flags are the defaults the callers pass.
 */
JNIEXPORT jint JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_JCLXYZ2LAB(JNIEnv *env, jobject self,
		jdoubleArray pX, jdoubleArray pY, jlong iSize, jint scale, jint obs, jint cs)
{
	jsize n = triples(env, pX, pY, iSize), i;
	for (i = 0; i < n; i++)
	{
		double v[3], o[3], fx, fy, fz;
		(*env)->GetDoubleArrayRegion(env, pX, 3 * i, 3, v);
		fx = lab_f(v[0] / WHITE_X);
		fy = lab_f(v[1] / WHITE_Y);
		fz = lab_f(v[2] / WHITE_Z);
		o[0] = lab_l(v[1] / WHITE_Y);
		o[1] = 500.0 * (fx - fy);
		o[2] = 200.0 * (fy - fz);
		(*env)->SetDoubleArrayRegion(env, pY, 3 * i, 3, o);
	}
	return 0;
}

/*
 * (xyz, luv, iSize triples, 1, 0, 0): CIE 1976 L*u*v* against D65: L* as for Lab,
 *   u' = 4X / (X + 15Y + 3Z), v' = 9Y / (X + 15Y + 3Z), same for the white giving u'n, v'n,
 *   u* = 13 L* (u' - u'n), v* = 13 L* (v' - v'n); u* = v* = 0 when X + 15Y + 3Z = 0
 * into luv[3i..3i+2].
 */
JNIEXPORT jint JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_JCLXYZ2LUV(JNIEnv *env, jobject self,
		jdoubleArray pX, jdoubleArray pY, jlong iSize, jint scale, jint obs, jint cs)
{
	jsize n = triples(env, pX, pY, iSize), i;
	double dn = WHITE_X + 15.0 * WHITE_Y + 3.0 * WHITE_Z;
	for (i = 0; i < n; i++)
	{
		double v[3], o[3], d;
		(*env)->GetDoubleArrayRegion(env, pX, 3 * i, 3, v);
		d = v[0] + 15.0 * v[1] + 3.0 * v[2];
		o[0] = lab_l(v[1] / WHITE_Y);
		o[1] = d != 0 ? 13.0 * o[0] * (4.0 * v[0] / d - 4.0 * WHITE_X / dn) : 0;
		o[2] = d != 0 ? 13.0 * o[0] * (9.0 * v[1] / d - 9.0 * WHITE_Y / dn) : 0;
		(*env)->SetDoubleArrayRegion(env, pY, 3 * i, 3, o);
	}
	return 0;
}

/*
 * Calibration functions. Statemachine passes y = the values read from the step's addresses
 * (m of them) and x = the step's coefficients; the calibration maps the measured value
 * v = y[0] to the result. Coefficients missing from x count as 0; no values gives NaN.
 */
static double first_value(JNIEnv *env, jdoubleArray y)
{
	double v = NAN;
	if ((*env)->GetArrayLength(env, y) > 0)
		(*env)->GetDoubleArrayRegion(env, y, 0, 1, &v);
	return v;
}

static double coeff(JNIEnv *env, jdoubleArray x, jsize i)
{
	double c = 0;
	if (i < (*env)->GetArrayLength(env, x))
		(*env)->GetDoubleArrayRegion(env, x, i, 1, &c);
	return c;
}

/*
 * Interpolation through the points (px[j], py[j]), j = 0..n-1, ordered by px (rising or falling):
 * the Lagrange polynomial of degree deg through the deg+1 consecutive points around the segment
 * holding v (the end segment when v is outside, which extrapolates). deg 1 is piecewise linear.
 */
static double interpolate(const double *px, const double *py, int n, int deg, double v)
{
	int k = -1, j, i, s;
	double r = 0;
	if (n < 1 || v != v)
		return NAN;
	if (n == 1)
		return py[0];
	for (j = 0; j < n - 1 && k < 0; j++)
		if ((v - px[j]) * (v - px[j + 1]) <= 0)
			k = j;
	if (k < 0)
		k = fabs(v - px[0]) < fabs(v - px[n - 1]) ? 0 : n - 2;
	if (deg < 1)
		deg = 1;
	if (deg > n - 1)
		deg = n - 1;
	s = k - (deg - 1) / 2;
	if (s < 0)
		s = 0;
	if (s > n - 1 - deg)
		s = n - 1 - deg;
	for (j = s; j <= s + deg; j++)
	{
		double l = py[j];
		for (i = s; i <= s + deg; i++)
			if (i != j)
				l *= (v - px[i]) / (px[j] - px[i]);
		r += l;
	}
	return r;
}

/*
 * Points laid out in x as pairs: x[0] measured value 1, x[1] result 1, x[2] measured value 2, ...
 */
static double interpolate_pairs(JNIEnv *env, jdoubleArray x, int deg, double v)
{
	double px[64], py[64];
	int n = (*env)->GetArrayLength(env, x) / 2, j;
	if (n > 64)
		n = 64;
	for (j = 0; j < n; j++)
	{
		px[j] = coeff(env, x, 2 * j);
		py[j] = coeff(env, x, 2 * j + 1);
	}
	return interpolate(px, py, n, deg, v);
}

/*
 * (values, coefficients without the degree, m, p = their count, limits = the degree d taken
 * from coeff[0]): x[0] + x[1] v + x[2] v^2 + ... + x[d] v^d, at most p terms.
 */
JNIEXPORT jdouble JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_RegrPolynom(JNIEnv *env, jobject self,
		jdoubleArray y, jdoubleArray x, jint m, jint p, jint limits)
{
	double v = first_value(env, y), r = 0;
	int i;
	for (i = (limits < p - 1 ? limits : p - 1); i >= 0; i--)
		r = r * v + coeff(env, x, i);
	return r;
}

/*
 * (values, coefficients after the degree, m, p = the degree from coeff[0]): x holds calibration
 * points as pairs (measured value, result); the result is the degree-p polynomial through the
 * p+1 points around v, evaluated at v (see interpolate).
 */
JNIEXPORT jdouble JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_RegrPolyInterpolation(JNIEnv *env, jobject self,
		jdoubleArray y, jdoubleArray x, jint m, jint p)
{
	return interpolate_pairs(env, x, p, first_value(env, y));
}

/*
 * (values, all coefficients, m, p = their count): the first (p+1)/2 coefficients are the
 * numerator a0.., the rest the denominator b1..:
 *   (a0 + a1 v + a2 v^2 + ...) / (1 + b1 v + b2 v^2 + ...)
 * e.g. p = 3: (x[0] + x[1] v) / (1 + x[2] v).
 */
JNIEXPORT jdouble JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_RegrRational(JNIEnv *env, jobject self,
		jdoubleArray y, jdoubleArray x, jint m, jint p)
{
	double v = first_value(env, y), num = 0, den = 0;
	int na = (p + 1) / 2, i;
	for (i = na - 1; i >= 0; i--)
		num = num * v + coeff(env, x, i);
	for (i = p - 1; i >= na; i--)
		den = den * v + coeff(env, x, i);
	return num / (1.0 + den * v);
}

/* (values, coefficients, m): x[0] + x[1] ln(v) */
JNIEXPORT jdouble JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_RegrLogarithm(JNIEnv *env, jobject self,
		jdoubleArray y, jdoubleArray x, jint m)
{
	return coeff(env, x, 0) + coeff(env, x, 1) * log(first_value(env, y));
}

/* (values, coefficients, m): x[0] exp(x[1] v) */
JNIEXPORT jdouble JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_RegrExponential(JNIEnv *env, jobject self,
		jdoubleArray y, jdoubleArray x, jint m)
{
	return coeff(env, x, 0) * exp(coeff(env, x, 1) * first_value(env, y));
}

/* (values, coefficients, m): x[0] v^x[1] */
JNIEXPORT jdouble JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_RegrPower(JNIEnv *env, jobject self,
		jdoubleArray y, jdoubleArray x, jint m)
{
	return coeff(env, x, 0) * pow(first_value(env, y), coeff(env, x, 1));
}

/* (values, coefficients, m): x[0] + x[1] sqrt(v) */
JNIEXPORT jdouble JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_RegrRoot(JNIEnv *env, jobject self,
		jdoubleArray y, jdoubleArray x, jint m)
{
	return coeff(env, x, 0) + coeff(env, x, 1) * sqrt(first_value(env, y));
}

/*
 * (values, coefficients): the coefficients are limit points as pairs (measured value, result);
 * linear interpolation between the two limits around v, extrapolating past the ends.
 */
JNIEXPORT jdouble JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_RegrInterLimits(JNIEnv *env, jobject self,
		jdoubleArray y, jdoubleArray x)
{
	return interpolate_pairs(env, x, 1, first_value(env, y));
}

/*
 * (y1 = all n values, y2 = the values after the first n/3, y3 = coefficients): v = y1[0] is the
 * sample, y2[j] are limits measured in the same run and y3[j] the results assigned to them;
 * linear interpolation of v between the measured limits (px = y2, py = y3), extrapolating past
 * the ends. E.g. n = 3: v = y1[0], limits y1[1], y1[2] with results y3[0], y3[1].
 */
JNIEXPORT jdouble JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_RegrInterLimits2(JNIEnv *env, jobject self,
		jdoubleArray y1, jdoubleArray y2, jdoubleArray y3)
{
	double px[64], py[64];
	int n = (*env)->GetArrayLength(env, y2);
	if (n > (*env)->GetArrayLength(env, y3))
		n = (*env)->GetArrayLength(env, y3);
	if (n > 64)
		n = 64;
	(*env)->GetDoubleArrayRegion(env, y2, 0, n, px);
	(*env)->GetDoubleArrayRegion(env, y3, 0, n, py);
	return interpolate(px, py, n, 1, first_value(env, y1));
}

/*
 * CheckValue steps: (v1, v2 = two result-stack values, tol = coeff[0], the caller's "per",
 * out, err). Two determinations of the same quantity agree when
 *   |v1 - v2| <= |mean| * tol / 100, mean = (v1 + v2) / 2
 * out[0] = mean; err[0] = 0 when they agree, 1 otherwise (the caller then pushes NaN).
 * Only index 0 is written: CheckValue2 passes arrays of length 1.
 */
static void check_values(JNIEnv *env, double v1, double v2, double tol, jdoubleArray out, jbyteArray err)
{
	double mean = (v1 + v2) / 2;
	jbyte e = fabs(v1 - v2) <= fabs(mean) * tol / 100.0 ? 0 : 1;
	if ((*env)->GetArrayLength(env, out) > 0)
		(*env)->SetDoubleArrayRegion(env, out, 0, 1, &mean);
	if ((*env)->GetArrayLength(env, err) > 0)
		(*env)->SetByteArrayRegion(env, err, 0, 1, &e);
}

JNIEXPORT void JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_CheckValues(JNIEnv *env, jobject self,
		jdouble dX, jdouble dY, jdouble dZ, jdoubleArray pIn, jbyteArray reason)
{
	check_values(env, dX, dY, dZ, pIn, reason);
}

JNIEXPORT void JNICALL Java_de_zalmetix_android_jencolorlib_jniWrapper_CheckValues2(JNIEnv *env, jobject self,
		jdouble dX, jdouble dY, jdouble dZ, jdoubleArray pIn, jbyteArray reason)
{
	check_values(env, dX, dY, dZ, pIn, reason);
}
