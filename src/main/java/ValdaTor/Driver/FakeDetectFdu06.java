/*
 * Wraps a native fake-finger detector that drives an ISensor to take an extra capture and judge
 * it. The native library loads with the class, and the constructor creates native state.
 * initialize must then supply the sensor, frame size and settings before IsFake or GetImage can
 * run. IsFake gets a brightness from native code, captures at that brightness through GetImage
 * into the shared buffer, and runs the native check on it.
 */
package ValdaTor.Driver;

public class FakeDetectFdu06 {
    private byte[] m_pImgCapture;
    private ISensor m_pFDU = null;

    private native boolean FakeAlgoIsFakeDetected(byte[] pImage, int[] xPos, int[] yPos, int[] statusCode);

    private native int FakeAlgoGetFakeBrightness();

    private native long Initialize(int nFakeDetectMode, int nFrameSpacing, int nWidth, int nHeight, int nTpl, byte[] pData, boolean bLowFnMR);

    private native void jniFakeDetect_Create();

    private native void jniFakeDetect_Terminate();

    public native int GetDeviceId();

    public native int GetFakeBrightness();

    public native int GetSmartBrightness(int nWidth, int nHeight, int nBrightness, boolean bFlag);

    public native boolean IsLinedImage(int nWidth, int nHeight, byte[] pImage);

    static {
        System.loadLibrary("jnisgfdetectfdu06");
    }

    public FakeDetectFdu06() {
        Open();
    }

    public void Open() {
        jniFakeDetect_Create();
    }

    /**
     * Dropping the buffer makes IsFake report fake until initialize allocates a new one.
     */
    public void close() {
        this.m_pImgCapture = null;
        jniFakeDetect_Terminate();
    }

    public ISensor GetFDU() {
        return this.m_pFDU;
    }

    /**
     * Returns true, meaning fake, whenever it cannot decide: no buffer yet, fewer than two frames,
     * or a native brightness of 31.
     */
    public boolean IsFake(int nFrameCount, int nBrightness, int[] xPos, int[] yPos, int[] statusCode) {
        if (this.m_pImgCapture == null) {
            return true;
        }
        if (nFrameCount < 2) {
            return true;
        }
        int nFakeBrightness = FakeAlgoGetFakeBrightness();
        if (nFakeBrightness == 31) {
            return true;
        }
        // A failed capture is treated as fake
        boolean bFake = true;
        if (GetImage(this.m_pImgCapture, nFakeBrightness) == SGFDxErrorCode.SGFDX_ERROR_NONE) {
            bFake = FakeAlgoIsFakeDetected(this.m_pImgCapture, xPos, yPos, statusCode);
        }
        // The caller's brightness is restored after the fake-detection capture, whatever its
        // result.
        this.m_pFDU.setBrightnessEx(nBrightness, false);
        return bFake;
    }

    /**
     * Sets the brightness and the IR LED, dumps one frame, captures into pBuffer, then calls
     * setIRLedOn. The capture's error code is returned unchanged, and m_pFDU must already be set
     * by initialize.
     */
    public long GetImage(byte[] pBuffer, int nBrightness) {
        this.m_pFDU.setBrightnessEx(nBrightness, false);
        this.m_pFDU.setIRLedOnEx(true);
        this.m_pFDU.dumpFrame();
        long nRet = this.m_pFDU.captureImage(pBuffer, true, new int[1], new int[1], new boolean[1]);
        this.m_pFDU.setIRLedOn();
        return nRet;
    }

    public long initialize(ISensor pFDU, int nFakeDetectMode, int nFrameSpacing, int nWidth, int nHeight, int nTpl, byte[] pData, boolean bLowFnMR) {
        this.m_pFDU = pFDU;
        // The buffer is sized only on the first call, so later calls with a larger width or height
        // keep the old size.
        if (this.m_pImgCapture == null) {
            this.m_pImgCapture = new byte[(nWidth * nHeight)];
        }
        Initialize(nFakeDetectMode, nFrameSpacing, nWidth, nHeight, nTpl, pData, bLowFnMR);
        // The native Initialize result is ignored; this always returns 0.
        return 0;
    }
}
