/*
 * Runs one fingerprint capture session on an ISensor taken from a FakeDetect object, with a
 * fake-detection level choosing how much checking is done. GetImage first calls IsLiveFinger,
 * which reads the touch chip from level 1 and adds the detector's fake check from level 2. It then
 * captures either at a set exposure (CaptureNormalImage) or with brightness tuned from image
 * quality (CaptureSmartImage). Start must come before captures: it records the touch state that
 * liveness compares against and sets the LED, and End turns the LED off. m_bLedOn caches the LED
 * state, so asking again for the same state sends nothing.
 */
package ValdaTor.Driver;

public class SmartCapture3
{
    private FakeDetect   m_pFakeDetector;
    private ISensor    m_pFDU;
    /**
     * Starts false, so switching the LED off before it was ever switched on sends no command.
     */
    private boolean    m_bLedOn;
    /**
     * Holds the touch state from the previous check. A change from it counts as live when liveness
     * checking is not requested.
     */
    private boolean    m_bIsLiveFinger;
    private int				m_iInitBrightness;
    /**
     * When true, the next capture at level 1 or below re-applies the initial exposure or
     * brightness. Start sets it, and the capture methods clear or set it again.
     */
    private boolean 		m_bSetInitBrightnessForCapture;
    private long    		m_nDeviceId;

    /**
     * The detector's sensor, brightness and device id are read once here; brightness and id are
     * copied ints, so later changes in the detector are not seen.
     */
    public SmartCapture3(FakeDetect pFakeDetector)
    {
        m_pFakeDetector = pFakeDetector;
        m_pFDU = m_pFakeDetector.GetFDU();
        m_iInitBrightness = m_pFakeDetector.GetFakeBrightness();
        m_bSetInitBrightnessForCapture = true;
        m_nDeviceId = m_pFakeDetector.GetDeviceId();
    }

    public void close() {
    }

    public long Start(int UseIRLed) {
        m_bSetInitBrightnessForCapture = true;
        boolean[] bStatusOfTouchChip = new boolean[1];
        // The error code of the touch read is ignored; if nothing is written, the array's initial
        // false stands.
        m_pFDU.getStatusOfTouchChip(bStatusOfTouchChip);
        m_bIsLiveFinger = bStatusOfTouchChip[0];
        // UseIRLed 0 turns the sensor LED on; any other value turns it off.
        if(UseIRLed == 0)
            SetLedOn(true);
        else
            SetLedOn(false);
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    public long End() {
        SetLedOn(false);
        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }

    public long SetLedOn(boolean bLedOn) {
        // The cache is updated even when the device call fails, so a later request for the same
        // state does not retry it.
        if(bLedOn == m_bLedOn)
            return SGFDxErrorCode.SGFDX_ERROR_NONE;
        long dwRetVal = m_pFDU.setLedOnEx(bLedOn);
        m_bLedOn = bLedOn;
        return dwRetVal;
    }

    private boolean IsLiveFinger(int nFakeLevel, int nOption, boolean bCheckLiveness, boolean[] pbFingerPresent, int[] pnFakeScore, long[] pdwFDUError) {
        int[] pnFREStatus = new int[1];
        int[] pnBrightness = new int[1];
        int[] pnBrightnessGain = new int[1];
        pnFREStatus[0] = 0;
        pnBrightness[0] = 0;
        pnBrightnessGain[0] = -1;
        boolean bLiveness = false;
        boolean bFingerPresent = false;
        long dwFDUError = SGFDxErrorCode.SGFDX_ERROR_NONE;
        // Level 0 skips the device: the finger counts as present and liveness simply follows
        // bCheckLiveness. A negative level matches neither branch, so the method returns false
        // with no error.
        if(nFakeLevel == 0) {
            bFingerPresent = true;
            if(bCheckLiveness)
                bLiveness = true;
            else
                bLiveness = false;
        }
        else if(nFakeLevel >= 1) {
            boolean[] bStatusOfTouchChip = new boolean[1];
            dwFDUError = m_pFDU.getStatusOfTouchChip(bStatusOfTouchChip);
            // Example at level 1 without bCheckLiveness: a finger touching now and at the last
            // check gives liveness false, no error and a true return. No touch gives error 57.
            bFingerPresent = bStatusOfTouchChip[0];
            if(dwFDUError == SGFDxErrorCode.SGFDX_ERROR_NONE) {
                if(bFingerPresent) {
                    // Live when checking is requested or the touch state changed since the last check.
                    if(bCheckLiveness || bFingerPresent != m_bIsLiveFinger) {
                        dwFDUError = SGFDxErrorCode.SGFDX_ERROR_NONE;
                        bLiveness = true;
                    }
                    else {
                        dwFDUError = SGFDxErrorCode.SGFDX_ERROR_NONE;
                        bLiveness = false;
                    }
                }
                else {
                    dwFDUError = 57L;
                    bLiveness = false;
                }
            }
            // Stored whether or not the touch read succeeded, so the next call compares against
            // this value.
            m_bIsLiveFinger = bFingerPresent;
            if(dwFDUError == SGFDxErrorCode.SGFDX_ERROR_NONE) {
                SetLedOn(true);
                // From level 2 the detector decides. A fake result sets error 62, turns the LED
                // back off and makes the method return false.
                if(nFakeLevel >= 2) {
                    bFingerPresent = !m_pFakeDetector.IsFake(nFakeLevel, nOption, pnFREStatus, pnBrightness, pnBrightnessGain);
                    if(!bFingerPresent) {
                        dwFDUError = 62L;
                        SetLedOn(false);
                    }
                }
            }
        }
        // Every output is optional. pbFingerPresent receives the liveness flag, while the return
        // value is the presence and fake result. pnFakeScore stays -1 unless IsFake was called.
        if(pbFingerPresent != null)
            pbFingerPresent[0] = bLiveness;
        if(pnFakeScore != null)
            pnFakeScore[0] = pnBrightnessGain[0];
        if(pdwFDUError != null)
            pdwFDUError[0] = dwFDUError;
        return bFingerPresent;
    }

    public long GetStatusOfTouchChip(int nFakeLevel, boolean[] bStatusOfTouchChip) {
        long dwError;
        boolean[] bStatus = new boolean[1];
        bStatus[0] = false;
        // Below level 1 the device is not asked, and a touch is reported.
        if(nFakeLevel >= 1) {
            dwError = m_pFDU.getStatusOfTouchChip(bStatus);
        }
        else {
            dwError = SGFDxErrorCode.SGFDX_ERROR_NONE;
            bStatus[0] = true;
        }
        if(bStatusOfTouchChip != null)
            bStatusOfTouchChip[0] = bStatus[0];

        return dwError;
    }

    public long CaptureImage(int nFakeLevel, byte[] buffer, boolean isFingerPrint, int[] AGCGainUse, int[] AGCExposureUse, boolean[] bStatusOfTouch) {
        // Uses the five-argument capture overload and returns a capture error unchanged. After a
        // successful capture, a HowToDetectFinger of 2 skips the touch query; otherwise a missing
        // touch turns success into 57.
        long dwRetVal = m_pFDU.captureImage(buffer, isFingerPrint, AGCGainUse, AGCExposureUse, bStatusOfTouch);
        if(dwRetVal == SGFDxErrorCode.SGFDX_ERROR_NONE) {
            boolean bStatusOfTouchChip;
            if(m_pFDU.HowToDetectFinger() == 2L)
                bStatusOfTouchChip = true;
            else {
                boolean[] bStatus = new boolean[1];
                dwRetVal = GetStatusOfTouchChip(nFakeLevel, bStatus);
                bStatusOfTouchChip = bStatus[0];
            }
            if(!bStatusOfTouchChip)
                dwRetVal = 57L;
        }
        return dwRetVal;
    }

    public long CaptureNormalImage(int nFakeLevel, byte[] buffer, long dwExposureTime, boolean isFingerPrint, boolean bReadStatusOfTouchChip) {
        int[] AGCGainUse = new int[1];
        int[] AGCExposureUse = new int[1];
        boolean[] bStatusOfTouch = new boolean[1];
        AGCGainUse[0] = 0;
        AGCExposureUse[0] = 0;
        bStatusOfTouch[0] = true;
        boolean bDoDump = true;
        // Level 2 and up re-applies exposure on every call. Lower levels do so on the first
        // capture after Start, or every time on device 4, and then clear the flag; device 4 also
        // takes one extra capture whose result is discarded. Otherwise frames are dumped only when
        // isFingerPrint is true. Example: level 1, device 5, second capture, isFingerPrint false
        // gives no exposure change, no dumps and one capture.
        if(nFakeLevel >= 2)
            m_pFDU.setExposureEx(dwExposureTime, 0);
        else if(m_bSetInitBrightnessForCapture || m_nDeviceId == 4L) {
            m_pFDU.setExposureEx(dwExposureTime, 0);
            m_bSetInitBrightnessForCapture = false;
            if(m_nDeviceId == 4L) {
                CaptureImage(nFakeLevel, buffer, bReadStatusOfTouchChip, AGCGainUse, AGCExposureUse, bStatusOfTouch);
            }
        }
        else
            bDoDump = isFingerPrint;
        // The IR LED is set from the sensor's stored state before the final capture.
        m_pFDU.setIRLedOn();
        if(bDoDump) {
            m_pFDU.dumpFrame();
            m_pFDU.dumpFrame();
        }
        return CaptureImage(nFakeLevel, buffer, bReadStatusOfTouchChip, AGCGainUse, AGCExposureUse, bStatusOfTouch);
    }

    public long CaptureSmartImage(int nFakeLevel, byte[] buffer, int nOption, int nFREStatus, boolean bReadStatusOfTouchChip) {
        int[] AGCGainUse = new int[1];
        int[] AGCExposureUse = new int[1];
        boolean[] bStatusOfTouch = new boolean[1];
        boolean[] bIRLedOn = new boolean[1];
        bIRLedOn[0] = true;
        int iBrightNess = m_iInitBrightness;
        AGCGainUse[0] = 0;
        AGCExposureUse[0] = 0;
        bStatusOfTouch[0] = true;
        long dwRetVal;
        // At level 1 and below, a first capture measures gray quality, which replaces the
        // nFREStatus argument. From level 2 the caller's value is used instead; GetImage passes
        // the fake score from IsLiveFinger.
        if(nFakeLevel <= 1) {
            if(m_bSetInitBrightnessForCapture || m_nDeviceId == 4L) {
                dwRetVal = m_pFDU.setBrightnessEx(m_iInitBrightness, false);
                if(dwRetVal == SGFDxErrorCode.SGFDX_ERROR_NONE) {
                    m_pFDU.dumpFrame();
                    m_pFDU.dumpFrame();
                }
            }
            else
                dwRetVal = SGFDxErrorCode.SGFDX_ERROR_NONE;
            // A failed brightness write skips the capture and the quality step, and its error is
            // returned at the end.
            if(dwRetVal == SGFDxErrorCode.SGFDX_ERROR_NONE) {
                // Reads the sensor's stored IR LED flag for GetSmartBrightness. Only this path
                // reads it, so level 2 and up passes true.
                m_pFDU.getStatusOfIRLed(bIRLedOn);
                dwRetVal = CaptureImage(nFakeLevel, buffer, bReadStatusOfTouchChip, AGCGainUse, AGCExposureUse, bStatusOfTouch);
            }
            if(dwRetVal == SGFDxErrorCode.SGFDX_ERROR_NONE)
                nFREStatus = m_pFakeDetector.GetGrayQuality(AGCGainUse[0], AGCExposureUse[0], buffer, bStatusOfTouch[0]);
        }
        else
            dwRetVal = SGFDxErrorCode.SGFDX_ERROR_NONE;
        if(dwRetVal == SGFDxErrorCode.SGFDX_ERROR_NONE) {
            // A non-negative result is a new brightness: it is applied, two frames are dumped, the
            // image is recaptured, and the next call re-applies the initial brightness. A negative
            // result keeps the current image at level 1 and below, but level 2 and up still
            // captures, since no image was taken yet.
            iBrightNess = m_pFakeDetector.GetSmartBrightness(nFREStatus, m_iInitBrightness, m_iInitBrightness, bIRLedOn[0]);
            m_pFDU.setIRLedOn();
            boolean bDoDump = false;
            if(iBrightNess >= 0) {
                bDoDump = true;
                m_bSetInitBrightnessForCapture = true;
                dwRetVal = m_pFDU.setBrightnessEx(iBrightNess, false);
            }
            else {
                m_bSetInitBrightnessForCapture = false;
                bDoDump = (nFakeLevel > 1);
            }
            if(bDoDump && dwRetVal == SGFDxErrorCode.SGFDX_ERROR_NONE) {
                m_pFDU.dumpFrame();
                m_pFDU.dumpFrame();
                dwRetVal = CaptureImage(nFakeLevel, buffer, bReadStatusOfTouchChip, AGCGainUse, AGCExposureUse, bStatusOfTouch);
            }
            if(dwRetVal == SGFDxErrorCode.SGFDX_ERROR_NONE) {
                // A lined image is recaptured once, and the new image is not checked again.
                if(m_pFakeDetector.IsLinedImage(AGCGainUse[0], AGCExposureUse[0], buffer)) {
                    dwRetVal = CaptureImage(nFakeLevel, buffer, bReadStatusOfTouchChip, AGCGainUse, AGCExposureUse, bStatusOfTouch);
                }
            }
        }
        return dwRetVal;
    }

    public long GetImage(byte[] buffer, int nFakeLevel, int nOption, long dwExposureTime, boolean bCheckLiveness, boolean bReadStatusOfTouchChip, boolean bSampleNewCaptureAPI) {
        int[] pnBrightnessGain = new int[1];
        long[] pdwFDUError = new long[1];
        boolean[] pbFingerPresent = new boolean[1];
        pbFingerPresent[0] = false;
        pdwFDUError[0] = SGFDxErrorCode.SGFDX_ERROR_NONE;
        pnBrightnessGain[0] = -1;
        // A capture happens only when IsLiveFinger returns true; otherwise its error is returned.
        // From level 1 the LED is switched off after capture, while at level 0 it is left as it
        // was.
        if(IsLiveFinger(nFakeLevel, nOption, bCheckLiveness, pbFingerPresent, pnBrightnessGain, pdwFDUError)) {
            if(bSampleNewCaptureAPI)
                pdwFDUError[0] = CaptureSmartImage(nFakeLevel, buffer, nOption, pnBrightnessGain[0], bReadStatusOfTouchChip);
            else
                pdwFDUError[0] = CaptureNormalImage(nFakeLevel, buffer, dwExposureTime, pbFingerPresent[0], bReadStatusOfTouchChip);
            if(nFakeLevel >= 1)
                SetLedOn(false);
        }
        return pdwFDUError[0];
    }
};
