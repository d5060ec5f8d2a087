/*
 * Runs one fingerprint capture sequence on the sensor that the fake detector hands over. Start
 * records whether a finger is already touching and sets the LED for the level. GetImage then asks
 * IsLiveFinger whether to go on, and if so makes either a plain capture or a two-pass smart
 * capture, turning the LED off again at level 1 and above. The fields shared across calls are the
 * cached LED state, the last touch state and the flag that decides whether brightness is set
 * again. When the detail record is non-null it receives brightness, quality, capture count and
 * times, and the final error code.
 */
package ValdaTor.Driver;

public class SmartCapture3Fdu06
{
	/**
	 * Supplies the sensor, the initial brightness and the device id, and at level 2 and above the
	 * fake check and the smart brightness.
	 */
	private FakeDetectFdu06 m_pFakeDetector;

	private ISensor m_pFDU;

	/**
	 * Cached LED state: SetLedOn calls the sensor only when the requested state differs from this
	 * value, so it must follow every LED change made through this class.
	 */
	private boolean m_bStatusOfLed;
	/**
	 * Touch state from Start or from the last IsLiveFinger call, used there to tell a finger that
	 * was already present from a new touch.
	 */
	private boolean m_bIsLiveFinger;
	/**
	 * When true, captureImage is asked to dump the frame itself and DumpFrame does nothing.
	 */
	private boolean m_bUseDCaptureCommand;

	/**
	 * True means the next capture sets the sensor brightness or exposure again; Start and a
	 * non-negative smart brightness set it, and other paths clear it.
	 */
	private boolean m_bSetInitBrightnessForCapture;
	private int m_iInitBrightness;

	/**
	 * Id 6 makes CaptureNormalImage set brightness instead of exposure; id 4 forces the settings
	 * to be applied again on every capture.
	 */
	private long m_nDeviceId;

	// Api for SmartCapture3
	public static class SMART_CAPTURE3_DETAIL
	{
		/**
		 * Filled only through m_pSCDetail; capture_times is indexed by number_of_captures, which
		 * each capture method resets to 0.
		 */
		public int version;                                // Version of detail information
		public int size;                                // Size of whole memory area of detail information
		public int image_width;                            // Width of ImageBuffer
		public int image_height;                        // Height of ImageBuffer
		public int image_size;                            // Size of ImageBuffer ( Width * Height )
		public int gray_quality;                        // Gray quality
		public int init_brightness;                        // Brightness of initCapture
		public int smart_brightness;                    // Smart brightness for real capture
		public int num_of_brightnesses;
		public int num_of_images;                        //	Number of captured image
		public int number_of_captures;                    // Number of captures done
		public long[] capture_times = new long[3];        // Elapsed times for capturing
		public long error_code;                            // Error code of final capture
		public int line_diff_max;                        // Max gray level difference between the two lines
		public int[] brightnesses = new int[11];        // Brightnesses set before capture operation.

		public long capture_speed;
		public byte[] images;

		/**
		 * Returns a fixed total of 25 int-sized and 4 long-sized slots that does not depend on the
		 * images buffer.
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

	/**
	 * A null value turns off all detail reporting; close sets it to null.
	 */
	private SMART_CAPTURE3_DETAIL m_pSCDetail;

	public SmartCapture3Fdu06(FakeDetectFdu06 pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
	{
		InitMembers(pFakeDetector, pSCDetail);
	}

	/**
	 * Also rebinds an existing object: the LED cache is reset to off without touching the
	 * hardware, and the initial brightness comes from the fake detector.
	 */
	public void InitMembers(FakeDetectFdu06 pFakeDetector, SMART_CAPTURE3_DETAIL pSCDetail)
	{
		m_pFakeDetector = pFakeDetector;
		m_pSCDetail = pSCDetail;

		m_iInitBrightness = 0;
		m_bStatusOfLed = false;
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

	public long Start(int nLevel, boolean bUseDumpFrame)
	{
		m_bUseDCaptureCommand = bUseDumpFrame;

		m_bSetInitBrightnessForCapture = true;

		boolean[] stat = new boolean[1];
		// The error result is ignored; if the call leaves stat unwritten, it stays false because
		// Java arrays start at false.
		m_pFDU.getStatusOfTouchChip(stat);
		m_bIsLiveFinger = stat[0];

		// Level 0 has no touch check, so the LED goes on at once; at higher levels IsLiveFinger
		// turns it on once a finger is seen.
		if(nLevel == 0)
		{
			SetLedOn(true);
		} else
		{
			SetLedOn(false);
		}

		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}

	public long End()
	{
		SetLedOn(false);

		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}

	/**
	 * The cache is updated whatever setLedOnEx returns, and no sensor call is made when the state
	 * is unchanged, so the result is then NONE.
	 */
	public long SetLedOn(boolean bOn)
	{
		long nErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;
		if(bOn != m_bStatusOfLed)
		{
			nErrorCode = m_pFDU.setLedOnEx(bOn);

			m_bStatusOfLed = bOn;
		}

		return nErrorCode;
	}

	/**
	 * The return value decides whether GetImage captures at all; bLiveFinger, nFakeIndex and
	 * nErrorCode report details and may be null. Level 0 always returns true, with bLiveFinger
	 * false when not invoked; negative levels return false with error NONE.
	 */
	private boolean IsLiveFinger(int nLevel, int nBrightness, boolean bInvokedOn, boolean[] bLiveFinger, int[] nFakeIndex,
			long[] nErrorCode)
	{
		boolean bDetectedOn = false;
		boolean bResultOk = true;
		int[] nFakeResult = new int[1];
		int[] nMinimumScore = new int[1];
		int[] nIterationCount = new int[1];
		nFakeResult[0] = 0;
		nMinimumScore[0] = 0;
		nIterationCount[0] = -1;
		long nError = SGFDxErrorCode.SGFDX_ERROR_NONE;


		if(nLevel == 0)
		{
			bDetectedOn = true;
			if(!bInvokedOn) bResultOk = false;
		} else if(nLevel >= 1)
		{
			boolean[] bStatus = new boolean[1];
			nError = m_pFDU.getStatusOfTouchChip(bStatus);
			bDetectedOn = bStatus[0];

			if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
			{
				if(bDetectedOn)
				{
					// A finger that was still touching at the previous check, with no invoke,
					// gives result false but still returns true. Example: Start sees a touch, then
					// GetImage(bInvokedOn=false) still captures, and bLiveFinger false means
					// CaptureNormalImage will not dump unless settings are applied again.
					if(!bInvokedOn && bDetectedOn == m_bIsLiveFinger)
					{
						nError = SGFDxErrorCode.SGFDX_ERROR_NONE;
						bResultOk = false;
					} else
					{
						nError = SGFDxErrorCode.SGFDX_ERROR_NONE;
						bResultOk = true;
					}
				} else
				{
					nError = 57L;    // no finger on the sensor
					bResultOk = false;
				}
			} else
			{
				bResultOk = false;
			}

			// Updated even when the chip read fails, so the next comparison uses this reading.
			m_bIsLiveFinger = bDetectedOn;

			if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
			{
				SetLedOn(true);

				// At level 2 and above IsFake decides the return value: a fake returns false, so
				// GetImage skips capture and returns 62.
				if(nLevel >= 2)
				{
					bDetectedOn = !m_pFakeDetector.IsFake(nLevel, nBrightness, nFakeResult, nMinimumScore,
							nIterationCount);

					if(!bDetectedOn)
					{
						nError = 62L;    // fake finger detected

						//  FakeDetector 가 Fake 를 감지했을때는 LED 를 Off 한다.
						SetLedOn(false);
					} else
					{
						bResultOk = true;
					}
				}
			} else
			{
				bResultOk = false;
			}
		} else
		{
			// Negative levels: nothing is captured, and GetImage returns NONE.
			bDetectedOn = false;
			bResultOk = false;
		}

		if(bLiveFinger != null) bLiveFinger[0] = bResultOk;
		if(nFakeIndex != null) nFakeIndex[0] = nIterationCount[0];
		if(nErrorCode != null) nErrorCode[0] = nError;

		return bDetectedOn;
	}

	/**
	 * At level 0 the finger is taken as present without asking the chip.
	 */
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

	/**
	 * A successful capture is checked again for a finger unless HowToDetectFinger reports 2. An
	 * error from the touch chip replaces NONE, and no touch replaces it with 57, so NONE means
	 * both the image and the touch check succeeded.
	 */
	public long CaptureImage(int nLevel, byte[] pImageBuffer, boolean bInvokedOn, boolean bDumpFrame, int[] width,
			int[] height, boolean[] bLiveFinger)
	{
		long nError = m_pFDU.captureImage(pImageBuffer, bInvokedOn, bDumpFrame, width, height, bLiveFinger);

		if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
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

	/**
	 * Clears the detail fields, optionally applies settings and dumps a frame, then captures once.
	 * nTimeout is used only as the exposure value on devices other than 6.
	 */
	public long CaptureNormalImage(int nLevel, byte[] pImageBuffer, int nBrightness, long nTimeout, boolean bTouchOn,
			boolean bInvokedOn)
	{
		int[] width = new int[1];
		int[] height = new int[1];
		boolean[] bLiveFinger = new boolean[1];
		width[0] = 0;
		height[0] = 0;
		bLiveFinger[0] = true;

		if(m_pSCDetail != null)
		{
			m_pSCDetail.gray_quality = 0;
			m_pSCDetail.init_brightness = 0;
			m_pSCDetail.smart_brightness = 0;
			m_pSCDetail.number_of_captures = 0;
			m_pSCDetail.error_code = SGFDxErrorCode.SGFDX_ERROR_NONE;
			m_pSCDetail.line_diff_max = 0;
		}

		boolean bDump = false;
		if((nLevel >= 2) || m_bSetInitBrightnessForCapture || m_nDeviceId == 4L)
		{
			if(m_nDeviceId == 6L)
			{
				m_pFDU.setBrightnessEx(nBrightness, false);

			} else
			{
				m_pFDU.setExposureEx(nTimeout, 0);
			}

			bDump = true;

			// Below level 2 the settings are applied once per Start, or after a smart capture, and
			// later captures skip this block unless the device id is 4.
			if(!(nLevel >= 2)) m_bSetInitBrightnessForCapture = false;
		} else
		{
			// Without new settings, a frame is dumped only for a fresh live touch, which is the
			// bLiveFinger result passed in by GetImage.
			bDump = bTouchOn;
		}

		m_pFDU.setIRLedOn();

		// without the dump-capture command the frame is dumped separately before capturing
		if(!m_bUseDCaptureCommand && bDump) DumpFrame();

		long nError = CaptureImage(nLevel, pImageBuffer, bInvokedOn, m_bUseDCaptureCommand, width, height, bLiveFinger);

		if(m_pSCDetail != null)
		{
			m_pSCDetail.error_code = nError;
		}

		return nError;
	}

	/**
	 * At level 1 or lower, a first pass captures at the initial brightness and records gray
	 * quality 50; at higher levels the first pass is skipped and the passed nGrayQuality is used.
	 * The smart brightness from the detector then decides whether a second capture runs with the
	 * new brightness.
	 */
	public long CaptureSmartImage(int nLevel, byte[] pImageBuffer, int nBrightness, int nGrayQuality, boolean bCapture)
	{
		long nError = SGFDxErrorCode.SGFDX_ERROR_NONE;
		int[] width = new int[1];
		int[] height = new int[1];

		width[0] = 0;
		height[0] = 0;

		boolean[] bLiveFinger = new boolean[1];
		bLiveFinger[0] = true;

		if(m_pSCDetail != null)
		{
			m_pSCDetail.gray_quality = 0;
			m_pSCDetail.init_brightness = m_iInitBrightness;
			m_pSCDetail.smart_brightness = 0;
			m_pSCDetail.number_of_captures = 0;
			m_pSCDetail.error_code = SGFDxErrorCode.SGFDX_ERROR_NONE;
			m_pSCDetail.line_diff_max = 0;
		}

		long nBefore;
		long nAfter;
		long nElapsedTime = 0;
		if((nLevel <= 1))
		{
			// The initial brightness is applied, followed by a frame dump, only on the first
			// capture after Start or a smart brightness change, or always on device 4.
			if(m_bSetInitBrightnessForCapture || m_nDeviceId == 4L)
			{
				nError = m_pFDU.setBrightnessEx(m_iInitBrightness, false);
				if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
				{
					DumpFrame();
				}
			} else
			{
				nError = SGFDxErrorCode.SGFDX_ERROR_NONE;
			}

			if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
			{
				boolean bDump = m_bUseDCaptureCommand;

				nBefore = System.currentTimeMillis();
				nError = CaptureImage(nLevel, pImageBuffer, bCapture, bDump, width, height, bLiveFinger);
				nAfter = System.currentTimeMillis();
				nElapsedTime = nAfter - nBefore;
			}

			if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
			{
				// The first-pass quality is fixed at 50, replacing the argument before the smart
				// brightness is computed.
				nGrayQuality = 50;

				if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE && m_pSCDetail != null)
				{
					// number_of_captures restarts at 0 in this call and rises at most twice, so
					// capture_times uses only indexes 0 and 1.
					int nCount = m_pSCDetail.number_of_captures;

					m_pSCDetail.gray_quality = nGrayQuality;
					m_pSCDetail.capture_times[nCount] = nElapsedTime;

					m_pSCDetail.number_of_captures++;
				}
			}
		}

		if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			int nSmartBrightness = m_pFakeDetector.GetSmartBrightness(nGrayQuality, m_iInitBrightness, m_iInitBrightness,
					true);


			if(m_pSCDetail != null)
			{
				m_pSCDetail.smart_brightness = nSmartBrightness;
			}

			boolean bRecapture;
			// A negative result means no new brightness: the flag is cleared, and only levels
			// above 1 capture again, at the current setting.
			if(nSmartBrightness >= 0)
			{
				m_bSetInitBrightnessForCapture = true;

				bRecapture = true;

				nError = m_pFDU.setBrightnessEx(nSmartBrightness, false);

			} else
			{
				m_bSetInitBrightnessForCapture = false;

				if(nLevel > 1) bRecapture = true;
				else bRecapture = false;
			}

			if(bRecapture && nError == SGFDxErrorCode.SGFDX_ERROR_NONE)
			{
				nBefore = System.currentTimeMillis();
				// The recapture always asks captureImage to dump the frame.
				nError = CaptureImage(nLevel, pImageBuffer, bCapture, true, width, height, bLiveFinger);
				nAfter = System.currentTimeMillis();
				nElapsedTime = nAfter - nBefore;

				if(nError == SGFDxErrorCode.SGFDX_ERROR_NONE && m_pSCDetail != null)
				{
					int nCount = m_pSCDetail.number_of_captures;

					m_pSCDetail.capture_times[nCount] = nElapsedTime;

					m_pSCDetail.number_of_captures++;
				}
			}
		}

		if(m_pSCDetail != null)
		{
			m_pSCDetail.error_code = nError;
		}

		return nError;
	}

	/**
	 * Skipped when the dump is folded into the capture command.
	 */
	public void DumpFrame()
	{
		if(!m_bUseDCaptureCommand) m_pFDU.dumpFrame();
	}

	/**
	 * Main entry: checks the finger, then captures with the chosen method. When IsLiveFinger
	 * returns false, its error (57, 62, a chip error or NONE) is returned and nothing is captured.
	 */
	public long GetImage(byte[] pImageBuffer, int nLevel, int nBrightness, long nTimeout, boolean bInvokedOn,
			boolean bCapture, boolean bUsingSmartCapture)
	{
		boolean[] bLiveFinger = new boolean[1];
		int[] nFakeIndex = new int[1];
		long[] nError = new long[1];
		nError[0] = SGFDxErrorCode.SGFDX_ERROR_NONE;
		bLiveFinger[0] = false;
		nFakeIndex[0] = -1;

		if(IsLiveFinger(nLevel, nBrightness, bInvokedOn, bLiveFinger, nFakeIndex, nError))
		{
			if(bUsingSmartCapture)
			{
				// The fake-check index from IsLiveFinger is passed as the gray quality; it stays
				// -1 below level 2 and is not used then, because the first pass sets quality to
				// 50.
				nError[0] = CaptureSmartImage(nLevel, pImageBuffer, nBrightness, nFakeIndex[0], bCapture);
			} else
			{
				nError[0] = CaptureNormalImage(nLevel, pImageBuffer, nBrightness, nTimeout, bLiveFinger[0], bCapture);
			}

			// At level 0 the LED stays on from Start until End.
			if(nLevel >= 1) SetLedOn(false);
		}

		return nError[0];
	}
}
