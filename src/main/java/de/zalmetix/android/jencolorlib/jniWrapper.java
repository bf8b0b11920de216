/*
 * Java-side declarations of native functions bound through JNI: colour-space conversions working
 * on double arrays and regression routines that return a double. The static initializer loads both
 * native libraries when the class is first initialized, so an instance can only be created once
 * loading succeeds. The callers allocate every array passed in, and the native code decides how
 * each array is read or written.
 */
package de.zalmetix.android.jencolorlib;

public class jniWrapper {
    public native String Version();
    /**
     * The result is returned only through the arrays the caller passes in, since the method is
     * void.
     */
    public native void CheckValues(double dX,double dY,double dZ,double[] pIn,byte[] reason);
    public native void CheckValues2(double dX,double dY,double dZ,double[] pIn,byte[] reason);
    public native int JCLSpectraToXYZ( double[] pSpectrum , int iType,int iUseEmissiveData,int iSpectrumWavelength0,int iSpectrumWavelengthN, int	iSpectrumWavelengthSteps,double[] pIlluminant , double[] pXYZ );
    public native int JCLXYZ2LAB( double[] pX, double[] pY, long iSize, int iNormalScale, int iCieStandardObserver, int iCieColorSpaceXYZ) ;
    public native int JCLXYZ2XYY( double[] pX, double[] pY, long iSize, int iCieStandardObserver) ;
    public native int JCLXYZ2LUV( double[] pX, double[] pY, long iSize, int iNormalScale, int iCieStandardObserver, int iCieColorSpaceXYZ) ;
    public native int JCLLAB2XYZ( double[] pXin, double[] pXout, long iSizeXin, int iNormalScale, int iCieStandardObserver, int iCieColorSpaceXYZ) ;
    public native int JCLRGBADC2XYZ( double[] adI, double[]  pX, double[] pY, long iSizeXin, int iRGBCamera, int iCieStandardObserver);

    public native double RegrLogarithm( double[] y, double[] x, int m) ;
    public native double RegrPower( double[] y, double[] x, int m) ;
    public native double RegrRoot( double[] y, double[] x, int m) ;
    public native double RegrExponential( double[] y, double[] x, int m) ;
    public native double RegrPolyInterpolation( double[] y, double[] x, int m, int p) ;
    public native double RegrPolynom( double[] y, double[] x, int m, int p, int limits) ;
    public native double RegrRational( double[] y, double[] x, int m, int p) ;
    public native double RegrInterLimits( double[] y, double[] x ) ;
    public native double RegrInterLimits2( double[] y1, double[] y2,double[] y3 ) ;
    /**
     * Takes a char array and returns nothing, so any effect happens on the native side or in that
     * array.
     */
    public native void RegrFunctions( char[] fSet ) ;

    static {
        System.loadLibrary("jencolorlib-prebuilt");
        System.loadLibrary("jencolorlib");
    }
}
