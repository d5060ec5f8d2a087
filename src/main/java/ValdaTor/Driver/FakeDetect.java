package ValdaTor.Driver;

/**
 * Wraps the native fake-finger detector of a sensor, used by SmartCapture3 and SmartCapture3Fdu05;
 * the native object is created on construction.
 */
public class FakeDetect {
    private final ISensor m_pFDU;

    private native void jniFakeDetect_Create();

    public native int GetDeviceId();

    public native int GetFakeBrightness();

    public native int GetGrayQuality(int nWidth, int nHeight, byte[] pImage, boolean bFlag);

    public native int GetSmartBrightness(int nWidth, int nHeight, int nBrightness, boolean bFlag);

    public native boolean IsFake(int nLevel, int nOption, int[] pnValue1, int[] pnValue2, int[] pnValue3);

    public native boolean IsLinedImage(int nWidth, int nHeight, byte[] pImage);

    public native boolean IsLinedImage(int nWidth, int nHeight, byte[] pImage, int nThreshold, int[] pnDiff);

    static {
        // Loaded when the class initialises, so the native methods are bound before the
        // constructor calls jniFakeDetect_Create.
        System.loadLibrary("jnisgfakedetect");
    }

    public FakeDetect(ISensor pFDU) {
        this.m_pFDU = pFDU;
        // The sensor is stored before the native detector is created, so GetFDU returns it from
        // the start.
        jniFakeDetect_Create();
    }

    public ISensor GetFDU() {
        return this.m_pFDU;
    }
}
