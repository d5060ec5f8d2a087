/*
 * Abstract base for fingerprint sensor drivers that reach the device through an SGUsbInterface,
 * mostly with USB control transfers. selectDevice scans the Android USB device list for a matching
 * vendor and product pair and gives the chosen device to the interface. Subclasses then open the
 * device and implement capture, exposure and firmware operations. Each helper here (LED, IR LED,
 * image streaming, serial number, descriptor, exposure command, fake detection level) issues one
 * control message and maps a failure to a numeric code, and several also store it in m_ErrorCode
 * for getError. SGUsbInterface keeps its device and connection in static fields, so every sensor
 * instance drives the same device.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;

public abstract class ISensor
{
	/**
	 * Each sensor creates its own SGUsbInterface, but that class holds device, manager and
	 * connection in static fields. Replacing it through setSGUsbInterface therefore does not
	 * change which device is addressed.
	 */
	private SGUsbInterface mSGUsbInterface = new SGUsbInterface();
	private Context    m_AppCtx = null;

	protected byte[] 	m_ImageBuffer;
	/**
	 * Holds the last result of the helpers that store into it, and getError reads it back. Not
	 * every path updates it: setBrightness rejects values above 100 without touching it.
	 */
	protected long 		m_ErrorCode;
	/**
	 * When false, setLedOnEx always sends the off value, whatever the caller asked for.
	 */
	protected boolean 	m_UseSensor_LED;

	protected int 		m_Brightness;
	protected int 		m_Contrast;
	protected int 		m_ExpGain;
	protected int 		m_iFakeDetectionLevel;

	protected boolean	m_AutoOnFlag;
	protected long		m_howToDetectFinger;

	/**
	 * m_bIRLedPopulated decides whether vxdGetFakeDetectionLevel queries the device.
	 * m_bTurnOnIRLed is the state that setIRLedOn passes on and getStatusOfIRLed reports.
	 */
	protected boolean m_bIRLedPopulated;
	protected boolean m_bTurnOnIRLed;

	public abstract long openDevice(long nDeviceId);
	public abstract long close();
	public abstract long closeDevice();
	public abstract long getDeviceInfo(DeviceInfoParam deviceInfoParam);
	public abstract long captureImage(byte[] imageBuffer, boolean isFingerPrint, boolean WriteDump, int[] AGCGainUse, int[] AGCExposureUse, boolean[] bStatusOfTouch);
	public abstract long captureImage(byte[] imageBuffer, boolean WriteDump, int[] AGCGainUse, int[] AGCExposureUse, boolean[] bStatusOfTouch);
	public abstract long getStatusOfTouchChip(boolean[] bStatusOfTouchChip);
	public abstract void writeData(byte data, byte functionID);
	public abstract long getImage(byte[] imageBuffer);
	public abstract long setBrightnessEx(int n, boolean bSetStatus);
	public abstract long setExposureEx(long exposureMode, long exposureVal);
	/**
	 * The default returns 4 without touching the device; subclasses that drive an IR LED override
	 * it.
	 */
	protected         long setIRLedOnEx(boolean bOnState) { return 4L; }
	public abstract long WriteFWData(byte[] fwData, int iSize, boolean bInternal);
	public abstract long WriteFWData(int FlashType, byte[] fwData, int iSize, boolean bClean);
	public abstract long dumpFrame();

	// Common USB Interface
	public void 	setSGUsbInterface(SGUsbInterface iUsbInterface) 	{ mSGUsbInterface = iUsbInterface; }
	public SGUsbInterface   getSGUsbInterface() 	                    { return mSGUsbInterface; }

	public long 	getError() {
		return m_ErrorCode;
	}

	// Device id 255 matches any supported device; 4..9 select a specific one.
	public long 	selectDevice(long device_id) {
		int 	nCount, i, product_id;
		boolean bFoundDevice = false;
		UsbDevice mUsbDevice;

		// The manager comes from the interface's static field, so setUsbManager must have been
		// called first.
		UsbManager manager = getSGUsbInterface().getUsbManager();
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

		if (deviceList.size() > 0)
		{
			Collection<UsbDevice> deviceIterator = deviceList.values();
			nCount = deviceIterator.size();

			// Devices are tried in the order of the map's values, which a HashMap does not define,
			// so with 255 the first supported device reached wins. Only vendor 0x1162 is accepted.
			// Example: device_id 6 selects an attached product 0x2200 and skips a 0x2000 device. A
			// match only records the device; nothing is opened here.
			for (i=0; i < nCount; ++i)
			{
				UsbDevice Device = (UsbDevice) deviceList.values().toArray()[i];

				product_id = Device.getProductId();

				if (((device_id == 255L) || (device_id == 4L)) &&
					((0x1162 == Device.getVendorId()) && (0x1000 == product_id)))
				{
					Log.d("ValdaTor.Driver.ISensor", "Found SDU03P");
					mUsbDevice = Device;
					getSGUsbInterface().setDevice( mUsbDevice );
					bFoundDevice = true;
					break;
				}
				if (((device_id == 255L) || (device_id == 5L)) &&
					((0x1162 == Device.getVendorId()) && (0x2000 == product_id)))
				{
					Log.d("ValdaTor.Driver.ISensor", "Found SDU04P");
					mUsbDevice = Device;
					getSGUsbInterface().setDevice( mUsbDevice );
					bFoundDevice = true;
					break;
				}
				if (((device_id == 255L) || (device_id == 6L)) &&
					((0x1162 == Device.getVendorId()) && (0x2200 == product_id)))
				{
					Log.d("ValdaTor.Driver.ISensor", "Found U20");
					mUsbDevice = Device;
					getSGUsbInterface().setDevice( mUsbDevice );
					bFoundDevice = true;
					break;
				}
				if (((device_id == 255L) || (device_id == 7L)) &&
					((0x1162 == Device.getVendorId()) && (0x2201 == product_id)))
				{
					Log.d("ValdaTor.Driver.ISensor", "Found UPx");
					mUsbDevice = Device;
					getSGUsbInterface().setDevice( mUsbDevice );
					bFoundDevice = true;
					break;
				}
				if (((device_id == 255L) || (device_id == 8L)) &&
					((0x1162 == Device.getVendorId()) && (0x2203 == product_id)))
				{
					Log.d("ValdaTor.Driver.ISensor", "Found U10");
					mUsbDevice = Device;
					getSGUsbInterface().setDevice( mUsbDevice );
					bFoundDevice = true;
					break;
				}
				if (((device_id == 255L) || (device_id == 9L)) &&
					((0x1162 == Device.getVendorId()) && (0x2303 == product_id)))
				{
					Log.d("ValdaTor.Driver.ISensor", "Found U10");
					mUsbDevice = Device;
					getSGUsbInterface().setDevice( mUsbDevice );
					bFoundDevice = true;
					break;
				}
			}

			// An empty device list and a list with no match both give 55. On success the device is
			// left set in the shared interface, where fduUSBInitialize reads it.
			if (bFoundDevice)
				m_ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;
			else
				m_ErrorCode = 55L;
		}
		else
		{
			m_ErrorCode = 55L;
		}

		return m_ErrorCode;
	}


	public long 	setLedOn(boolean ledOn) {
		return setLedOnEx(ledOn);
	}

	protected long 	setLedOnEx(boolean ledOn)
	{
		long lRet = SGFDxErrorCode.SGFDX_ERROR_NONE;

		if (null == getSGUsbInterface())
		{
			m_ErrorCode = 2L;
			return 2L;
		}

		m_ErrorCode = SGFDxErrorCode.SGFDX_ERROR_NONE;

		// The request becomes 1 or 0 and is forced to 0 when the sensor LED is not in use. For
		// example, ledOn true with m_UseSensor_LED false sends 0.
		int bSetOn = ledOn ? 1 : 0;
		bSetOn = m_UseSensor_LED ? bSetOn : 0;

		// With no device selected nothing is sent and lRet keeps its success value, so the call
		// reports success.
		if (getSGUsbInterface().getDevice() != null)  {
			lRet = 	getSGUsbInterface().fduUSBControlMessage(64, 17, bSetOn,
					0, null, 0);
		}

		if (lRet != SGFDxErrorCode.SGFDX_ERROR_NONE)
			m_ErrorCode = 2L;

		return m_ErrorCode;
	}

	public long 	setBrightness(int value) {
		// Values above 100 return 3 and leave m_ErrorCode unchanged. Values up to 100, negatives
		// included, go to the subclass with bSetStatus true.
		if (value > 100) return 3L;

		m_ErrorCode = setBrightnessEx(value, true);
		return m_ErrorCode;
	}

	protected long 	getFirmwareVersion() {
		// Returns the descriptor's bcdDevice field, or 0 when the descriptor cannot be read.
		long Version = 0;

		USBDeviceDescriptor lDesc = new USBDeviceDescriptor();

		long rc = getDeviceDescriptor( lDesc );
		if (rc == SGFDxErrorCode.SGFDX_ERROR_NONE)
			Version = lDesc.bcdDevice;

		return Version;
	}

	protected long 	getDeviceDescriptor( USBDeviceDescriptor desc)
	{
		long rc;
		byte[] buffer = new byte[18];

		// This is the standard USB GET_DESCRIPTOR request for the 18-byte device descriptor. The
		// buffer must be at least 18 bytes, or fduUSBControlMessage shortens the length.
		rc = getSGUsbInterface().fduUSBControlMessage( 128, 6, 256, 0, buffer, 18);

		// fduUSBControlMessage returns 2 rather than a negative value on failure.
		if (rc != SGFDxErrorCode.SGFDX_ERROR_NONE)
			return 2L;

		desc.bLength = buffer[0];
		desc.bDescriptorType  =  buffer[1];
		desc.bcdUSB        =  buffer[3];
		// Two-byte fields are little-endian: the odd (high) byte is shifted up 8 bits and ORed
		// with the masked even (low) byte. Example: bytes 12 and 13 of 0x34 and 0x12 give
		// bcdDevice 0x1234. The mask keeps a low byte above 0x7F from sign-extending over the high
		// byte.
		desc.bcdUSB        =  (short) (desc.bcdUSB << 8);
		desc.bcdUSB        =  (short) (desc.bcdUSB | (buffer[2] & 0xff));
		desc.bDeviceClass  =  buffer[4];
		desc.bDeviceSubClass =  buffer[5];
		desc.bDeviceProtocol =  buffer[6];
		desc.bMaxPacketSize0 =  buffer[7];
		desc.idVendor        =  buffer[9];
		desc.idVendor        =  (short) (desc.idVendor << 8);
		desc.idVendor        =  (short) (desc.idVendor | (buffer[8] & 0xff));
		desc.idProduct       =  buffer[11];
		desc.idProduct       =  (short) (desc.idProduct << 8);
		desc.idProduct       =  (short) (desc.idProduct | (buffer[10] & 0xff));
		desc.bcdDevice       =  buffer[13];
		desc.bcdDevice       =  (short) (desc.bcdDevice << 8);
		desc.bcdDevice       =  (short) (desc.bcdDevice | (buffer[12] & 0xff));
		desc.iManufacturer   =  buffer[14];
		desc.iProduct        =  buffer[15];
		desc.iSerialNumber   =  buffer[16];
		desc.bNumConfigurations = buffer[17];

		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}

	public long 	HowToDetectFinger(){
		return m_howToDetectFinger;
	}

	protected long 	setIRLedOn() {
		return setIRLedOnEx(m_bTurnOnIRLed);
	}

	protected long 	getStatusOfIRLed(boolean[] bTurnOn) {
		long errorcode = SGFDxErrorCode.SGFDX_ERROR_NONE;

		// A null array returns 3. Otherwise the stored m_bTurnOnIRLed is copied into element 0,
		// with no device request.
		if(bTurnOn == null) errorcode = 3L;

		if(errorcode == SGFDxErrorCode.SGFDX_ERROR_NONE)
		{
			bTurnOn[0] = m_bTurnOnIRLed;
		}

		return errorcode;
	}

	protected long resetCMOSImager() { return 4L; }

	// Inner Function
	protected boolean 	vxdIsIRLedPopulated(long device) {
		// Only device id 4 counts as having the IR LED populated.
		if (device == 4L)
			return true;
		else
			return false;
	}

	protected long 		vxdSetIrLedOn(boolean ledon) {
		int bOpt = ledon ? 1 : 0;

		// Stores the interface's result directly, which is the success code or 2.
		m_ErrorCode = getSGUsbInterface().fduUSBControlMessage( 64, 18, bOpt, 0, null, 0);
		return m_ErrorCode;
	}

	protected long vxdStartSendingImage()
	{
		long errorcode = SGFDxErrorCode.SGFDX_ERROR_NONE;

		errorcode = getSGUsbInterface().fduUSBControlMessage( 64, 1, 0, 0, null, 0);

		// fduUSBControlMessage itself returns only success or 2, so this remap keeps the same
		// values.
		if(errorcode != SGFDxErrorCode.SGFDX_ERROR_NONE)
			errorcode = 2L;

		return errorcode;
	}

	protected long vxdStopSendingImage()
	{
		long errorcode = SGFDxErrorCode.SGFDX_ERROR_NONE;

		errorcode = getSGUsbInterface().fduUSBControlMessage( 64, 2, 0, 0, null, 0);

		if(errorcode != SGFDxErrorCode.SGFDX_ERROR_NONE)
			errorcode = 2L;

		return errorcode;
	}

	// The device returns the serial number as 16-bit characters; only the low bytes are kept.
	protected long vxdReadSerialNum(byte SerialNum[])
	{
		long errorcode = SGFDxErrorCode.SGFDX_ERROR_NONE;
		// Thirty bytes hold 15 two-byte characters, e.g. 'A',0,'B',0 gives 'A','B'. SerialNum must
		// hold at least 15 bytes, or the copy throws ArrayIndexOutOfBoundsException.
		final int unicodeLength =30;
		int length = 15;

		byte[] buffer = new byte[unicodeLength];

		errorcode = getSGUsbInterface().fduUSBControlMessage(192, 0x25, 0, 0, buffer, unicodeLength);

		// A failed transfer returns 2, not a negative value.
		if(errorcode != SGFDxErrorCode.SGFDX_ERROR_NONE)
			return 2L;
		else
		{
			for(int i=0;i<length;i++)
				SerialNum[i] = buffer[i*2];
		}

		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}

	protected long vxdSetExposureByCommand(long exposure)
	{
		// Splits the low 32 bits of exposure into four bytes, most significant first, and sends
		// them as the data of one control message; higher bits are ignored. Example: 0x0A0B0C0D
		// gives buffer {0x0A, 0x0B, 0x0C, 0x0D}.
		int nRequest =  (int) (( exposure & 0xFF000000) >> 24);
		int nValue   =  (int) (( exposure & 0x00FF0000) >> 16);

		int nIndex   =  (int) (( exposure & 0x0000FF00) >> 8);
		int nLength  =  (int) (( exposure & 0x000000FF) ) ;

		byte[] buffer = new byte[4];
		buffer[0] = (byte) nRequest;
		buffer[1] = (byte) nValue;
		buffer[2] = (byte) nIndex;
		buffer[3] = (byte) nLength;

		long errorcode;
		errorcode = getSGUsbInterface().fduUSBControlMessage(64, 64, 0, 0, buffer, buffer.length);

		// Any transfer failure is reported as 51 rather than the interface's 2.
		if (errorcode == SGFDxErrorCode.SGFDX_ERROR_NONE)
			return errorcode;
		else
			return 51L;
	}

	protected int vxdGetFakeDetectionLevel()
	{
		// The level stays 1 when the IR LED is not populated or the read fails. Otherwise it is
		// the signed value of the single byte read back; only the first of the four zeroed bytes
		// is requested.
		int fakelevel = 1;

		if(m_bIRLedPopulated){
			byte[] buffer = new byte[4];
			for (int i = 0; i < 4; i++)
				buffer[i] = 0;

			long errorcode = getSGUsbInterface().fduUSBControlMessage( 192, 49, 0, 0, buffer, 1);

			if(errorcode == SGFDxErrorCode.SGFDX_ERROR_NONE)
				fakelevel = buffer[0];
		}

		return fakelevel;
	}
}
