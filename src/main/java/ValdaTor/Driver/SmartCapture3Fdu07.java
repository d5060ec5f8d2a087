/*
 * Runs one fingerprint capture sequence for the sensor that the fake detector provides, with touch
 * checks but no fake check. Start resets the capture count, and GetImage checks touch through
 * IsLiveFinger before a plain or smart capture. The count of successful captures, m_nCaptureNo,
 * makes the first capture after Start or after a lost finger dump the frame. The
 * initial-brightness flag decides when brightness is set again. Smart capture measures gray
 * quality from the first image and may recapture at the brightness the detector suggests.
 */
package ValdaTor.Driver;

public class SmartCapture3Fdu07
{
	/**
	 * Supplies the sensor, the initial brightness, the device id, gray quality and smart
	 * brightness.
	 */
	private FakeDetectFdu07 m_pFakeDetector;

	private ISensor m_pFDU;

	private boolean m_bStatusOfLed;
	private boolean m_bStatusOfIr;
	private boolean m_bIsLiveFinger;
	private boolean m_bUseDCaptureCommand;

	/**
	 * True means the next capture sets brightness again; Start and a non-negative smart brightness
	 * set it.
	 */
	private boolean m_bSetInitBrightnessForCapture;
	private int m_iInitBrightness;

	private long m_nDeviceId;
	/**
	 * Successful captures since Start or since the last check with no finger; while it is 0 the
	 * next capture dumps the frame.
	 */
	private int m_nCaptureNo;
	private boolean m_bSingleCapture;

	// Api for SmartCapture3
	public static class SMART_CAPTURE3_DETAIL
	{
		public int version;                                // Version of detail information
		public int size;                                // Size of whole memory area of detail information
		public int image_width;                            // Width of ImageBuffer
		public int image_height;                        // Height of ImageBuffer
		public int image_size;                            // Size of ImageBuffer ( Width * Height )
		public int num_of_brightnesses;
		public int num_of_images;                        //	Number of captured image
		public long[] capture_times = new long[3];        // Elapsed times for capturing
		public int[] brightnesses = new int[11];
		public long capture_speed;
		public byte[] images;

		/**
		 * Returns a fixed total of 25 int-sized and 4 long-sized slots, the same total as the
		 * other detail layout.
		 */
		public static int length()
		{
			int byte_size = 0;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.intLength * 11;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.longLength;
			byte_size += DataConversion.intLength;
			byte_size += DataConversion.longLength * 3;
			return byte_size;
		}
	}

	private SMART_CAPTURE3_DETAIL m_pSCDetail;

	public SmartCapture3Fdu07(FakeDetectFdu07 pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
	{
		InitMembers(pFakeDetector, pSCDetail);
	}

	public void InitMembers(FakeDetectFdu07 pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
	{
		m_pFakeDetector = pFakeDetector;
		m_pSCDetail = pSCDetail;

		m_iInitBrightness = 0;
		m_bStatusOfLed = false;
		m_bStatusOfIr = false;
		m_bIsLiveFinger = false;
		m_bUseDCaptureCommand = false;

		m_pFDU = m_pFakeDetector.GetFDU();

		m_iInitBrightness = m_pFakeDetector.GetFakeBrightness();
		m_bSetInitBrightnessForCapture = true;
		m_nDeviceId = m_pFakeDetector.GetDeviceId();

		m_nCaptureNo = 0;
		m_bSingleCapture = true;
	}

	public void close()
	{
		m_pSCDetail = null;
	}

	/**
	 * Unlike the other variant, the LED is left as it is; the count is reset so the next capture
	 * dumps a frame.
	 */
	public long Start(int nLevel, boolean bUseDumpFrame)
	{
		m_bUseDCaptureCommand = bUseDumpFrame;

		m_bSetInitBrightnessForCapture = true;

		boolean[] stat = new boolean[1];
		m_pFDU.getStatusOfTouchChip(stat);
		m_bIsLiveFinger = stat[0];

		m_nCaptureNo = 0;

		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}

	public long End()
	{
		SetLedOn(false);

		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}

	/**
	 * Passed straight to the sensor on every call, with no cached state.
	 */
	public long SetLedOn(boolean bOn)
	{
		return m_pFDU.setLedOnEx(bOn);
	}

	/**
	 * Level 0 returns true with no check. Level 1 and above return the chip's touch state, with
	 * error 57 when untouched; a chip error is kept even when a touch is reported. Negative levels
	 * return false with error NONE.
	 */
	private boolean IsLiveFinger(int nLevel, long[] nErrorCode)
	{
		boolean bDetectedOn = false;
		long nError = SGFDxErrorCode.SGFDX_ERROR_NONE;

		if(nLevel == 0)
		{
			bDetectedOn = true;
		} else if(nLevel >= 1)
		{
			boolean[] bStatus = new boolean[1];
			nError = m_pFDU.getStatusOfTouchChip(bStatus);
			bDetectedOn = bStatus[0];

			if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
			{
				if(bDetectedOn)
				{
					nError = SGFDxErrorCode.SGFDX_ERROR_NONE;
				} else
				{
					nError = 57L;    // no finger on the sensor
				}
			}

			m_bIsLiveFinger = bDetectedOn;

		} else
		{
			bDetectedOn = false;
		}

		if(nErrorCode != null) nErrorCode[0] = nError;

		return bDetectedOn;
	}

	public long GetStatusOfTouchChip(int nLevel, boolean[] bTouched)
	{
		long nError = SGFDxErrorCode.SGFDX_ERROR_NONE;
		boolean[] bStatus = new boolean[1];

		if(nLevel >= 1)
		{
			nError = m_pFDU.getStatusOfTouchChip(bStatus);
		} else
		{
			bStatus[0] = true;
		}

		if(bTouched != null) bTouched[0] = bStatus[0];

		return nError;
	}

	public long CaptureImage(int nLevel, byte[] pImageBuffer, boolean bInvokedOn, boolean bDumpFrame, int[] width,
			int[] height, boolean[] bLiveFinger)
	{
		long nError = m_pFDU.captureImage(pImageBuffer, bInvokedOn, bDumpFrame, width, height, bLiveFinger);

		if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			// Counted before the touch check, so a capture later reported as 57 still ends the
			// first-capture dump.
			m_nCaptureNo++;

			boolean bTouchOn = false;
			if(m_pFDU.HowToDetectFinger() == 2L)
			{
				bTouchOn = true;
			} else
			{
				boolean[] touched = new boolean[1];

				nError = GetStatusOfTouchChip(nLevel, touched);
				bTouchOn = touched[0];
			}

			if(!bTouchOn)
			{
				nError = 57L;    // no finger on the sensor
			}
		}

		return nError;
	}

	public long CaptureNormalImage(int nLevel, byte[] pImageBuffer, int nBrightness, boolean bInvokedOn)
	{
		int[] width = new int[1];
		int[] height = new int[1];
		boolean[] bLiveFinger = new boolean[1];

		width[0] = 0;
		height[0] = 0;
		bLiveFinger[0] = true;

		boolean bDump = m_nCaptureNo == 0;

		// Brightness is applied only once per Start or per smart brightness change, and later
		// captures keep the sensor's current value.
		if(m_bSetInitBrightnessForCapture)
		{
			m_bSetInitBrightnessForCapture = false;

			m_pFDU.setBrightnessEx(nBrightness, false);
		}

		return CaptureImage(nLevel, pImageBuffer, bInvokedOn, bDump, width, height, bLiveFinger);
	}

	/**
	 * At level 1 or lower, a first capture runs at the initial brightness (applied only while the
	 * flag is set) and its gray quality is measured; higher levels skip it and keep quality 50. A
	 * non-negative smart brightness is applied and followed by a dumped recapture at any level.
	 */
	public long CaptureSmartImage(int nLevel, byte[] pImageBuffer, int nBrightness, boolean bCapture)
	{
		long nError = SGFDxErrorCode.SGFDX_ERROR_NONE;
		int[] width = new int[1];
		int[] height = new int[1];
		int nGrayQuality = 50;

		width[0] = 0;
		height[0] = 0;

		boolean[] bLiveFinger = new boolean[1];
		bLiveFinger[0] = true;
		boolean bDump = m_nCaptureNo == 0;

		if((nLevel <= 1))
		{
			if(m_bSetInitBrightnessForCapture)
			{
				nError = m_pFDU.setBrightnessEx(m_iInitBrightness, false);

				// A fresh brightness setting forces a frame dump even when captures have already
				// been made.
				bDump = true;
			} else
			{
				nError = SGFDxErrorCode.SGFDX_ERROR_NONE;
			}

			if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
			{
				nError = CaptureImage(nLevel, pImageBuffer, bCapture, bDump, width, height, bLiveFinger);
			}


			if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
			{
				// Measured on the first-pass image and its reported size, so the smart brightness
				// follows the actual finger image.
				nGrayQuality = m_pFakeDetector.GetGrayQuality(width[0], height[0], pImageBuffer, bLiveFinger[0]);
			}
		}

		if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			int nSmartBrightness = m_pFakeDetector.GetSmartBrightness(nGrayQuality, m_iInitBrightness, m_iInitBrightness,
					true);

			if(nSmartBrightness >= 0)
			{
				m_bSetInitBrightnessForCapture = true;

				nError = m_pFDU.setBrightnessEx(nSmartBrightness, false);

				if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
				{
					nError = CaptureImage(nLevel, pImageBuffer, bCapture, true, width, height, bLiveFinger);
				}
			} else
			{
				// No recapture follows, so the first-pass image is the result, and the next call
				// skips setting the initial brightness again.
				m_bSetInitBrightnessForCapture = false;
			}

		}

		return nError;
	}

	/**
	 * bInvokedOn is forwarded as the capture's invoke flag. nTimeout does not affect this path,
	 * and bCaptureNo1 is only stored.
	 */
	public long GetImage(byte[] pImageBuffer, int nLevel, int nBrightness, long nTimeout, boolean bCaptureNo1,
			boolean bInvokedOn, boolean bUsingSmartCapture)
	{
		long[] nError = new long[1];
		nError[0] = SGFDxErrorCode.SGFDX_ERROR_NONE;
		m_bSingleCapture = bCaptureNo1;

		if(IsLiveFinger(nLevel, nError))
		{
			if(bUsingSmartCapture)
			{
				nError[0] = CaptureSmartImage(nLevel, pImageBuffer, nBrightness, bInvokedOn);
			} else
			{
				nError[0] = CaptureNormalImage(nLevel, pImageBuffer, nBrightness, bInvokedOn);
			}

		} else
		{
			// Losing the finger restarts the sequence, so the next successful touch dumps a frame
			// on its first capture.
			m_nCaptureNo = 0;
		}

		return nError[0];
	}
}
