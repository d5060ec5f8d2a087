/*
 * Drives one fingerprint capture session on a sensor obtained from a FakeDetect object. Start
 * records whether the touch chip already reports a finger and sets the LED by white-frame level.
 * GetImage then checks for a finger and takes either a plain or a brightness-tuned capture, and
 * End turns the LED off. The capture paths share mutable state: the cached LED state, the last
 * touch-chip reading, a flag that makes the next capture reapply the starting brightness or
 * exposure, and an optional SMART_CAPTURE3_DETAIL record that each capture resets and fills.
 * FakeDetect supplies the liveness, quality, line-defect and brightness calculations, and the
 * ISensor makes the hardware calls.
 */
package ValdaTor.Driver;

public class SmartCapture3Fdu05 {
	private FakeDetect m_pFakeDetector;
	private ISensor m_pFDU;
	/**
	 * Optional per-capture report; every write to it is guarded by a null check, so after close()
	 * captures still run but record nothing.
	 */
	private SMART_CAPTURE3_DETAIL m_pSCDetail;
	private int m_iInitBrightness; //Only for SetBrightness function not for SetExposure function.
	/**
	 * Last LED state requested through SetLedOn; it lets repeated requests for the same state skip
	 * the hardware call.
	 */
	private boolean m_bLedOn;
	/**
	 * Touch-chip reading from Start or the previous IsLiveFinger call; IsLiveFinger compares a new
	 * reading against it to see whether the finger has just arrived.
	 */
	private boolean m_bIsLiveFinger;
	/**
	 * When true, the next capture first reapplies the starting brightness or exposure and reads a
	 * dummy frame; Start sets it, CaptureNormalImage clears it after use, and CaptureSmartImage
	 * sets or clears it by whether a smart brightness was found.
	 */
	private boolean m_bSetInitBrightnessForCapture;
	private long m_nDeviceId;
	private boolean m_bUseDCaptureCommand;


	public SmartCapture3Fdu05(FakeDetect pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
	{
		InitMembers(pFakeDetector, pSCDetail);
	}

	/**
	 * pFakeDetector must be non-null, because the sensor, starting brightness and device id are
	 * all read from it here.
	 */
	public void InitMembers(FakeDetect pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
	{
		m_pFakeDetector = pFakeDetector;
		m_pSCDetail = pSCDetail;
		m_iInitBrightness = 0;
		m_bLedOn = false;
		m_bIsLiveFinger = false;
		m_bUseDCaptureCommand = false;

		m_pFDU = m_pFakeDetector.GetFDU();
		m_iInitBrightness = m_pFakeDetector.GetFakeBrightness();
		m_bSetInitBrightnessForCapture = true;
		m_nDeviceId = m_pFakeDetector.GetDeviceId();
	}

	public void close()
	{
		m_pSCDetail = null;
	}

	/**
	 * Always returns no error; the touch-chip result is not checked. Reading the chip here gives
	 * IsLiveFinger its baseline, so a finger already resting on the sensor at Start is not treated
	 * as newly placed. At level 0 the LED is lit at once; at higher levels IsLiveFinger lights it
	 * only once a finger is accepted.
	 */
	public long Start(int iWhiteFrameLevel, boolean bUseDCaptureCommand)
	{
		long error = SGFDxErrorCode.SGFDX_ERROR_NONE;

		m_bUseDCaptureCommand = bUseDCaptureCommand;

		m_bSetInitBrightnessForCapture = true;
		boolean[] pbIsLive = new boolean[1];

		m_pFDU.getStatusOfTouchChip(pbIsLive);

		m_bIsLiveFinger = pbIsLive[0];

		if(iWhiteFrameLevel == 0)
			SetLedOn(true);
		else
			SetLedOn(false);

		return error;
	}

	public long End()
	{
		long error = SGFDxErrorCode.SGFDX_ERROR_NONE;
		SetLedOn(false);

		return error;
	}

	/**
	 * Only calls the sensor when the requested state differs from the cached one, and returns no
	 * error otherwise.
	 */
	public long SetLedOn(boolean bOn)
	{
		long error = SGFDxErrorCode.SGFDX_ERROR_NONE;

		if(bOn != m_bLedOn)
		{
			error = m_pFDU.setLedOnEx(bOn);
			m_bLedOn = bOn;
		}

		return error;
	}

	/**
	 * Returns whether a finger should be captured; pbIsLive, piGrayQuality and pdwError are
	 * optional outputs. Level 0 asks no hardware and reports a finger with live set to
	 * bUseFWFakeDetect. A negative level reports neither. At level 1 or more the touch chip is
	 * read: with firmware detection a present finger is captured, otherwise only when the previous
	 * reading showed no finger. At level 2 or more FakeDetect also judges the image, and its
	 * quality value is the only source of the gray-quality output, which stays -1 at lower levels.
	 */
	private boolean IsLiveFinger(int iWhiteFrameLevel, int iFingerNum, boolean bUseFWFakeDetect, boolean[] pbIsLive, int[] piGrayQuality, long[] pdwError)
	{
		long error = SGFDxErrorCode.SGFDX_ERROR_NONE;
		boolean bIsFingerOn = false;
		boolean bIsLive = true;
		int[] piLiveValue = new int[1];
		int[] piFakeValue = new int[1];
		int[] piQuality = new int[1];

		piLiveValue[0] = 0;
		piFakeValue[0] = 0;
		piQuality[0] = -1;

		if(iWhiteFrameLevel == 0)
		{
			if(bUseFWFakeDetect)
			{
				bIsLive = true;

				bIsFingerOn = true;

				error = SGFDxErrorCode.SGFDX_ERROR_NONE;
			}
			else
			{
				bIsLive = false;

				bIsFingerOn = true;
			}
		}
		else if(iWhiteFrameLevel >=1)
		{
			boolean bIsCapture = false;
			boolean[] pbIsFingerOn = new boolean[1];
			error = m_pFDU.getStatusOfTouchChip(pbIsFingerOn);

			bIsFingerOn = pbIsFingerOn[0];

			if(SGFDxErrorCode.SGFDX_ERROR_NONE == error)
			{
				if(bIsFingerOn)
				{
					if(bUseFWFakeDetect)
					{
						bIsCapture = true;

						error = SGFDxErrorCode.SGFDX_ERROR_NONE;
					}
					else{
						// With the stored reading true (finger already there in the last call), a
						// finger still on the chip is not captured again.
						if(!(bIsFingerOn == m_bIsLiveFinger))
							bIsCapture = true; // this is not for score but for judge whether do capture.
						else {

							bIsCapture = false; // this is not for score but for judge whether do capture.

						}
					}
				}
				else{

					bIsCapture = false; // this is not for score but for judge whether do capture.

					// no finger on the sensor
					error = 57L;
				}
			}

			// Updated even when the chip call failed, so the next call compares against this
			// reading.
			m_bIsLiveFinger = bIsFingerOn;

			if(SGFDxErrorCode.SGFDX_ERROR_NONE == error)
			{
				SetLedOn(true);

				//Checking live finger using fake detect
				if(iWhiteFrameLevel >= 2)
				{
					// A non-fake result leaves bIsLive at its initial true, whatever bIsCapture
					// was.
					boolean blFake = m_pFakeDetector.IsFake(iWhiteFrameLevel, iFingerNum, piLiveValue, piFakeValue, piQuality);

					bIsFingerOn = !blFake;

					if(blFake) {

						error = 62L;

						// The LED is switched off again after being lit just above, so the cached
						// state matches the hardware.
						SetLedOn(false);/* update device status */

						bIsLive = bIsCapture;
					}
				}
				else
					bIsLive = bIsCapture;
			}
			else
				bIsLive = bIsCapture;
		}
		else
		{
			bIsFingerOn = false;
			bIsLive = false;
		}

		if(pbIsLive != null)
			pbIsLive[0] = bIsLive;
		if(piGrayQuality != null)
			piGrayQuality[0] = piQuality[0];
		if(pdwError != null)
			pdwError[0] = error;

		return bIsFingerOn;
	}

	/**
	 * Level 0 reports a finger without asking the hardware; the output array is optional.
	 */
	public long GetStatusOfTouchChip(int iWhiteFrameLevel, boolean[] pbIsFingerOn)
	{
		long error = SGFDxErrorCode.SGFDX_ERROR_NONE;
		boolean[] pbIsFingerOnTmp = new boolean[1];

		pbIsFingerOnTmp[0] = false;

		if(iWhiteFrameLevel >= 1)
			error = m_pFDU.getStatusOfTouchChip(pbIsFingerOnTmp);
		else
			pbIsFingerOnTmp[0] = true;

		if(pbIsFingerOn != null)
			pbIsFingerOn[0] = pbIsFingerOnTmp[0];

		return error;
	}

	/**
	 * Returns the capture error, then any touch-chip error, then 57 when no finger is found. When
	 * HowToDetectFinger returns 2, the touch chip is not consulted after a successful capture.
	 */
	public long CaptureImage(int iWhiteFrameLevel, byte[] pImage, boolean bSync, boolean bUseDCaptureCommand, int[] piWidth, int[] piHeight, boolean[] pbIsFinger)
	{
		long error = SGFDxErrorCode.SGFDX_ERROR_NONE;
		boolean[] pbIsFingerOn = new boolean[1];
		// Reset the imager if reading a dummy frame fails; the D-capture command reads none.
		if( !bUseDCaptureCommand && m_pFDU.dumpFrame() != SGFDxErrorCode.SGFDX_ERROR_NONE){
			m_pFDU.resetCMOSImager();
		}

		error = m_pFDU.captureImage(pImage,bSync,bUseDCaptureCommand,piWidth,piHeight,pbIsFinger);

		if(SGFDxErrorCode.SGFDX_ERROR_NONE == error) {
			boolean bIsFingerOn = false;

			if (m_pFDU.HowToDetectFinger() == 2) {
				bIsFingerOn = true;
			} else {
				error = GetStatusOfTouchChip(iWhiteFrameLevel, pbIsFingerOn);
				bIsFingerOn = pbIsFingerOn[0];
			}

			if (!bIsFingerOn) {
				error = 57L;
			}
		}

		return error;
	}

	/**
	 * Produces one image, plus at most one retry when FakeDetect flags line defects with threshold
	 * 20. Only a successful retry is recorded in capture_times, so number_of_captures ends at 0 or
	 * 1. The starting value comes from iInitBrightness or dwInitExposure, not from
	 * m_iInitBrightness.
	 */
	public long CaptureNormalImage(int iWhiteFrameLevel, byte[] pImage, int iInitBrightness, long dwInitExposure, boolean bDumpFrame, boolean bSync)
	{
		long error = SGFDxErrorCode.SGFDX_ERROR_NONE;
		int[] piWidth = new int[1];
		int[] piHeight = new int[1];
		boolean[] pbIsFinger = new boolean[1];

		piWidth[0] = 0;
		piHeight[0] = 0;
		pbIsFinger[0] = true;

		if(m_pSCDetail != null)
		{
			m_pSCDetail.gray_quality = 0;
			m_pSCDetail.init_brightness = 0;
			m_pSCDetail.smart_brightness = 0;
			m_pSCDetail.number_of_captures = 0;
			m_pSCDetail.error_code = SGFDxErrorCode.SGFDX_ERROR_NONE;
			m_pSCDetail.line_diff_max = 0;
		}

		//Setting initial brightness for capture
		if(iWhiteFrameLevel >= 2)
		{
			// device 6 is set by brightness, others by exposure
			if(m_nDeviceId == 6)
				m_pFDU.setBrightnessEx(iInitBrightness,false);
			else
				m_pFDU.setExposureEx(dwInitExposure,0);

			// A changed exposure or brightness forces a dummy frame before the real capture.
			bDumpFrame = true;
		}else
		{
			if(m_bSetInitBrightnessForCapture)
			{
				if(m_nDeviceId == 6)
					m_pFDU.setBrightnessEx(iInitBrightness,false);
				else
					m_pFDU.setExposureEx(dwInitExposure,0);

				m_bSetInitBrightnessForCapture = false;
				bDumpFrame = true;
			}
		}

		//Turn on IR led
		m_pFDU.setIRLedOn();

		if(m_bUseDCaptureCommand)
			bDumpFrame = m_bUseDCaptureCommand;
		else
		{
			//Dummy capture for getting first frame of CMOS
			if(bDumpFrame)
			{
				// The dummy frame is skipped on the D-capture path, because DumpFrame also checks
				// that mode.
				DumpFrame();
				bDumpFrame = false;
			}
		}

		long lStartCaptureTime = System.currentTimeMillis();
		//Capture image
		error = CaptureImage(iWhiteFrameLevel, pImage, bSync, m_bUseDCaptureCommand, piWidth, piHeight, pbIsFinger);

		long lCaptureTime = System.currentTimeMillis() - lStartCaptureTime;

		int[] piDiff = new int[1];

		piDiff[0] = 0;

		//Check line bad images and retry 1 time again.
		if(error == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			boolean blReCapture = false;
			blReCapture = m_pFakeDetector.IsLinedImage(piWidth[0], piHeight[0], pImage, 20, piDiff);

			if(m_pSCDetail != null)
				m_pSCDetail.line_diff_max = piDiff[0];

			if(blReCapture)
			{
				lStartCaptureTime = System.currentTimeMillis();
				error = CaptureImage(iWhiteFrameLevel, pImage, bSync, m_bUseDCaptureCommand, piWidth, piHeight, pbIsFinger);
				lCaptureTime = System.currentTimeMillis() - lStartCaptureTime;

				if(error == SGFDxErrorCode.SGFDX_ERROR_NONE && m_pSCDetail != null)
				{
					int nNumOfCaptures = m_pSCDetail.number_of_captures;
					{
						m_pSCDetail.capture_times[nNumOfCaptures] = lCaptureTime;
						m_pSCDetail.number_of_captures++;
					}
				}
			}
		}

		if(m_pSCDetail != null)
			m_pSCDetail.error_code = error;

		return error;
	}

	/**
	 * At level 1 or below it captures once at the starting brightness and measures gray quality;
	 * at level 2 or more it skips that capture and uses the iGrayQuality passed in. FakeDetect
	 * derives a smart brightness from that quality, and a non-negative result is applied before a
	 * re-capture. A final retry follows if lines are detected. At most three captures are
	 * recorded, which matches capture_times' length of 3.
	 */
	public long CaptureSmartImage(int iWhiteFrameLevel, byte[] pImage, int iInitBrightness, int iGrayQuality, boolean bSync)
	{
		long error = SGFDxErrorCode.SGFDX_ERROR_NONE;
		int[] piWidth = new int[1];
		int[] piHeight = new int[1];
		boolean[] pbIsFinger = new boolean[1];
		boolean bReCapture = true;
		int iSmartBrightness = -1;
		boolean[] pbIsLedOn = new boolean[1];
		pbIsLedOn[0] = true;

		piWidth[0] = 0;
		piHeight[0] = 0;
		pbIsFinger[0] = true;

		if(m_pSCDetail != null)
		{
			m_pSCDetail.gray_quality = 0;
			m_pSCDetail.init_brightness = m_iInitBrightness;
			m_pSCDetail.smart_brightness = 0;
			m_pSCDetail.number_of_captures = 0;
			m_pSCDetail.error_code = SGFDxErrorCode.SGFDX_ERROR_NONE;
			m_pSCDetail.line_diff_max = 0;
		}

		if(iWhiteFrameLevel <= 1)
		{
			//Setting initial brightness for capture
			if(m_bSetInitBrightnessForCapture){
				error = m_pFDU.setBrightnessEx(m_iInitBrightness,false);

				if(error == SGFDxErrorCode.SGFDX_ERROR_NONE)
					DumpFrame();
			}

			long lCaptureTime = 0;

			if(error == SGFDxErrorCode.SGFDX_ERROR_NONE)
			{
				//Get led status before capture
				m_pFDU.getStatusOfIRLed(pbIsLedOn);

				lCaptureTime = System.currentTimeMillis();

				error = CaptureImage(iWhiteFrameLevel, pImage, bSync, m_bUseDCaptureCommand, piWidth, piHeight, pbIsFinger);

				lCaptureTime = System.currentTimeMillis() - lCaptureTime;
			}

			//Get image quality
			if(error == SGFDxErrorCode.SGFDX_ERROR_NONE)
			{
				iGrayQuality = m_pFakeDetector.GetGrayQuality(piWidth[0], piHeight[0], pImage, pbIsFinger[0]);

				if(error == SGFDxErrorCode.SGFDX_ERROR_NONE && m_pSCDetail != null)
				{
					int nNumOfCaptures = m_pSCDetail.number_of_captures;
					m_pSCDetail.gray_quality = iGrayQuality;
					m_pSCDetail.capture_times[nNumOfCaptures] = lCaptureTime;
					m_pSCDetail.number_of_captures++;
				}
			}
		}

		//Get smart brightness
		if(error == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			// The starting brightness is passed twice, and the LED state read before the first
			// capture (or true if none ran) goes in as well.
			iSmartBrightness = m_pFakeDetector.GetSmartBrightness(iGrayQuality, m_iInitBrightness, m_iInitBrightness, pbIsLedOn[0]);

			// Forced IR LED ON
			m_pFDU.setIRLedOn();

			if(m_pSCDetail != null)
				m_pSCDetail.smart_brightness = iSmartBrightness;

			if(iSmartBrightness >= 0)
			{
				// Because the sensor is left at the smart brightness, the next smart capture must
				// reset it to the starting value.
				m_bSetInitBrightnessForCapture = true;

				error = m_pFDU.setBrightnessEx(iSmartBrightness,false);

				bReCapture = true;
			}
			else
			{
				m_bSetInitBrightnessForCapture = false;

				// At level 1 or below, the first image is kept when no smart brightness is found;
				// at level 2 or more no image exists yet, so a capture is still taken.
				if(iWhiteFrameLevel <= 1)
					bReCapture = false;
				else
					bReCapture = true;
			}

			//Re-capture image
			if(bReCapture && error == SGFDxErrorCode.SGFDX_ERROR_NONE)
			{
				DumpFrame();

				long lStartCaptureTime = System.currentTimeMillis();

				error = CaptureImage(iWhiteFrameLevel, pImage, bSync, m_bUseDCaptureCommand, piWidth, piHeight, pbIsFinger);
				long lCaptureTime = System.currentTimeMillis() - lStartCaptureTime;

				if(error == SGFDxErrorCode.SGFDX_ERROR_NONE && m_pSCDetail != null)
				{
					int nNumOfCaptures = m_pSCDetail.number_of_captures;
					m_pSCDetail.capture_times[nNumOfCaptures] = lCaptureTime;
					m_pSCDetail.number_of_captures++;
				}
			}

			//Check line bad images and retry 1 time again.
			if(error == SGFDxErrorCode.SGFDX_ERROR_NONE)
			{
				boolean blReCapture = false;
				int[] piDiff = new int[1];
				piDiff[0] = 0;

				blReCapture = m_pFakeDetector.IsLinedImage(piWidth[0], piHeight[0], pImage, 20, piDiff);
				
				if(m_pSCDetail != null)
					m_pSCDetail.line_diff_max = piDiff[0];

				if(blReCapture)
				{
					long lStartCaptureTime = System.currentTimeMillis();

					error = CaptureImage(iWhiteFrameLevel, pImage, bSync, m_bUseDCaptureCommand, piWidth, piHeight, pbIsFinger);

					long lCaptureTime = System.currentTimeMillis() - lStartCaptureTime;

					if(error == SGFDxErrorCode.SGFDX_ERROR_NONE && m_pSCDetail != null)
					{
						int nNumOfCaptures = m_pSCDetail.number_of_captures;
						m_pSCDetail.capture_times[nNumOfCaptures] = lCaptureTime;
						m_pSCDetail.number_of_captures++;
					}
				}
			}
		}

		if(m_pSCDetail != null)
			m_pSCDetail.error_code = error;

		return error;
	}

	/**
	 * No-op on the D-capture path, which needs no dummy frame.
	 */
	public void DumpFrame()
	{
		if(!m_bUseDCaptureCommand)
			m_pFDU.dumpFrame();
	}

	/**
	 * iModuleType serves as the white-frame level and bIsFinger as IsLiveFinger's
	 * firmware-detection flag. The live flag that IsLiveFinger writes becomes CaptureNormalImage's
	 * dump-frame request, and its gray quality feeds CaptureSmartImage. When no finger is
	 * accepted, the IsLiveFinger error is returned without a capture. At level 1 or more the LED
	 * is switched off after capturing.
	 */
	public long GetImage( byte[] pImage, int iModuleType,
										int iInitBrightness, long dwInitExposure, boolean bIsFinger, boolean bSync, boolean bIsAbleSmartCapture3)
	{
		long error = SGFDxErrorCode.SGFDX_ERROR_NONE;
		int[] piGrayQuality = new int[1];
		piGrayQuality[0] = -1;
		boolean[] pbIsFingerOn = new boolean[1];
		pbIsFingerOn[0] = false;
		long[] pdwError = new long[1];
		pdwError[0] = SGFDxErrorCode.SGFDX_ERROR_NONE;

		bIsFinger = IsLiveFinger(iModuleType, iInitBrightness, bIsFinger, pbIsFingerOn, piGrayQuality, pdwError);

		error = pdwError[0];

		if(bIsFinger)
		{
			if(bIsAbleSmartCapture3)
				error = CaptureSmartImage(iModuleType, pImage, iInitBrightness, piGrayQuality[0], bSync);
			else {
				error = CaptureNormalImage(iModuleType, pImage,  iInitBrightness, dwInitExposure, pbIsFingerOn[0], bSync);
			}

			if(iModuleType >= 1)
				SetLedOn(false);
		}

		return error;
	}

	/**
	 * Per-capture report written by the capture methods; the fields not marked as reset are never
	 * written by this class.
	 */
	public static class SMART_CAPTURE3_DETAIL
	{
		public long capture_speed;
		public int size;
		public int version;
		public int num_of_images;
		public byte[] images;
		public int image_size;
		public int image_width;
		public int image_height;
		public int num_of_brightnesses;
		public int[] brightnesses = new int[11];
		public int gray_quality; // Reset at the start of each capture when a detail object is set.
		public int init_brightness; // Reset at the start of each capture when a detail object is set.
		public int smart_brightness; // Reset at the start of each capture when a detail object is set.
		public int number_of_captures; // Reset at the start of each capture when a detail object is set.
		public long[] capture_times = new long[3]; // If number_of_captures is n, the valid members of this array are from capture_times[0] to the capture_times[n-1]
		public long error_code;
		public int line_diff_max;

		/// <summary>
		/// Get a length of SMART_CAPTURE3_DETAIL.
		/// </summary>
		/// <returns>a length of SMART_CAPTURE3_DETAIL</returns>
		public static int length()
		{
			int size = DataConversion.intLength + // size
					DataConversion.intLength + // version
					DataConversion.intLength + // num_of_images
					DataConversion.intLength + // images
					DataConversion.intLength + // image_size
					DataConversion.intLength + // image_width
					DataConversion.intLength + // image_height
					DataConversion.intLength + // num_of_brightnesses
					(DataConversion.intLength * 11) + // brightnesses
					DataConversion.intLength + // gray_quality
					DataConversion.intLength + // init_brightness
					DataConversion.intLength + // smart_brightness
					DataConversion.intLength + // number_of_captures
					DataConversion.intLength + // line_diff_max
					DataConversion.longLength + // error_code
					(DataConversion.longLength * 3); // capture_times
			return size;
		}
	}
}
