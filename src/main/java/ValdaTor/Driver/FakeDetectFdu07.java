/*
 * Wraps a native fake-finger helper library for another sensor model, loaded once with the class.
 * The constructor creates native state. initialize stores the sensor, allocates a width-by-height
 * buffer only if none exists, and passes the settings to native code. close drops the buffer and
 * ends the native state, and the public natives expose brightness, quality and line checks.
 */
package ValdaTor.Driver;

public class FakeDetectFdu07 {
    private byte[] m_pImgCapture;
    private ISensor m_pFDU = null;

    private native long Initialize(int nFakeDetectMode, int nFrameSpacing, int nWidth, int nHeight, int nTpl, byte[] pData, boolean bLowFnmr);

    private native void jniFakeDetect_Create();

    private native void jniFakeDetect_Terminate();

    public native int GetDeviceId();

    public native int GetFakeBrightness();

    public native int GetGrayQuality(int nWidth, int nHeight, byte[] pImage, boolean bFlag);

    public native int GetSmartBrightness(int nWidth, int nHeight, int nBrightness, boolean bFlag);

    public native boolean IsLinedImage(int nWidth, int nHeight, byte[] pImage);

    static {
        System.loadLibrary("jnisgfdetectfdu07");
    }

    public FakeDetectFdu07() {
        Open();
    }

    public void Open() {
        jniFakeDetect_Create();
    }

    public void close() {
        this.m_pImgCapture = null;
        jniFakeDetect_Terminate();
    }

    public ISensor GetFDU() {
        return this.m_pFDU;
    }

    /**
     * Always returns 0, whatever the native Initialize reports.
     */
    public long initialize(ISensor pFDU, int nFakeDetectMode, int nFrameSpacing, int nWidth, int nHeight, int nTpl, byte[] pData, boolean bLowFnmr) {
        this.m_pFDU = pFDU;
        if (this.m_pImgCapture == null) {
            this.m_pImgCapture = new byte[(nWidth * nHeight)];
        }
        Initialize(nFakeDetectMode, nFrameSpacing, nWidth, nHeight, nTpl, pData, bLowFnmr);
        return 0;
    }
}
