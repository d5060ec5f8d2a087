/*
 * Holds one Android USB manager, device, bulk endpoint and connection in static fields shared by
 * every instance. The caller sets the manager and device first. fduUSBInitialize then checks the
 * device layout, opens the device and claims its interface. fduUSBBulkRead and
 * fduUSBControlMessage use that connection with a 2000 ms timeout, and fduUSBCloseValdaTor
 * releases it. Control transfers report only success or 2, never a byte count.
 */
package ValdaTor.Driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class SGUsbInterface {
    // Global value
    private static UsbManager mUsbManager = null;
    private static UsbDevice  mDevice     = null;
    private static UsbEndpoint mEndpointBulk;
    private static UsbDeviceConnection mConnection;

    public void       setDevice(UsbDevice iDevice) { mDevice = iDevice; }
    public UsbDevice  getDevice() 				{ return mDevice; }
    public void       setUsbManager(UsbManager iUsbMgr) { mUsbManager = iUsbMgr; }
    public UsbManager getUsbManager() 			{ return mUsbManager; }

    /**
     * Accepts only a device with exactly one interface holding exactly one bulk endpoint; any
     * other layout returns 2 before anything is opened. mUsbManager must already be set, because
     * the permission check dereferences it.
     */
    public long       fduUSBInitialize() {
        if (null == mDevice)
        {
            Log.e("ValdaTor.Driver.SGUsbInterface", "fduUSBInitialize() - mDevice is null");
            return 2L;
        }

        UsbInterface intf;

        if (mDevice.getInterfaceCount() != 1)
        {
            SGLog.e("ValdaTor.Driver.SGUsbInterface", "fduUSBInitialize() could not find interface");
            return 2L;
        }

        intf = mDevice.getInterface(0);
        if (intf.getEndpointCount() != 1) {
            SGLog.e("ValdaTor.Driver.SGUsbInterface", "fduUSBInitialize() could not find endpoint");
            return 2L;
        }

        UsbEndpoint ep = intf.getEndpoint(0);
        if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
            SGLog.e("ValdaTor.Driver.SGUsbInterface", "fduUSBInitialize() endpoint is not bulk type.");
            return 2L;
        }
        // The endpoint is stored before the permission check, so it remains set even if a later
        // step fails.
        mEndpointBulk = ep;

        if (mUsbManager.hasPermission(mDevice))  {
            Log.d("ValdaTor.Driver.SGUsbInterface", "fduUSBInitialize() User has permission\n");

            // Any earlier connection is closed first, so initialising again does not leave a
            // second handle open.
            if (mConnection != null)
                fduUSBCloseValdaTor();

            mConnection = mUsbManager.openDevice(mDevice);
            if (mConnection != null) {
                // Passing true forces the claim, which on Android detaches a kernel driver bound
                // to the interface.
                boolean rc = mConnection.claimInterface(intf, true);
                if (rc)		{
                    if ((mConnection != null) && (rc == true)) {
                        return SGFDxErrorCode.SGFDX_ERROR_NONE;
                    }
                    else
                    {
                        SGLog.e("ValdaTor.Driver.SGUsbInterface", "setDevice() open FAIL\n");
                        mConnection = null;
                        return 2L;
                    }
                }
                else {
                    SGLog.e("ValdaTor.Driver.SGUsbInterface", "fduUSBInitialize() Unable to claim Interface [0]\n");
                    // A failed claim closes the connection just opened and falls through to return
                    // 2.
                    fduUSBCloseValdaTor();
                }
            } else {
                // Fail
                SGLog.e("ValdaTor.Driver.SGUsbInterface", "fduUSBInitialize() openDevice FAIL\n");
            }
        } else {
            SGLog.e("ValdaTor.Driver.SGUsbInterface", "fduUSBInitialize() User does not have permission\n");
        }
        // Every failure after the layout checks ends here with 2, including missing permission,
        // which is not requested here.
        return 2L;
    }

    public void fduUSBCloseValdaTor() {
        SGLog.d("ValdaTor.Driver.SGUsbInterface", "fduUSBCloseValdaTor()");

        if (mConnection != null)
            mConnection.close();

        mConnection = null;
    }

    /**
     * USB Bulk Read
     *
     * @param size number of bytes to read
     * @param buffer buffer receiving the data
     * @return number of bytes transferred, or a negative value on failure
     */

    public long      fduUSBBulkRead(int size, byte[] buffer) {
        // Needs a successful fduUSBInitialize, because the connection and bulk endpoint are used
        // without null checks. Unlike fduUSBControlMessage, the raw transfer result is returned
        // without being mapped to an error code.
        long rc;

        SGLog.d("ValdaTor.Driver.SGUsbInterface", "fduUSBBulkRead() size[" + size + "] buffer length[" + buffer.length + "]");

        SGLog.d("ValdaTor.Driver.SGUsbInterface", "mEndpointBulk.getMaxPacketSize() returned " + mEndpointBulk.getMaxPacketSize());

        rc = mConnection.bulkTransfer(mEndpointBulk, buffer, size, 2000);

        SGLog.d("ValdaTor.Driver.SGUsbInterface", "bulkTransfer returned " + rc + "\n");

        if (rc < 0) {
            Log.e("ValdaTor.Driver.SGUsbInterface", "fduUSBBulkRead() request failed");
        }

        return rc;
    }

    public long    fduUSBControlMessage(int requestType, int request, int value, int index,
                                        byte[] buffer, int length)
    {
        long rc = 0L;

        if (buffer != null) {
            // Length is capped at the buffer size: a length of 18 with a 4-byte buffer transfers 4
            // bytes. A null buffer keeps the given length.
            if (length > buffer.length)
                length = buffer.length;
        }

        StringBuilder log;

        // The lock is this object, so it orders only calls made through the same instance, while
        // the connection it guards is static.
        synchronized (this){
            if (buffer != null) {
                // The buffer is hex-logged before the transfer to show outgoing data, and again
                // afterwards to show what a read filled in.
                log = new StringBuilder(buffer.length * 2);
                for (byte b : buffer)
                    log.append(String.format("%02x", b & 0xff));
            } else {
                log = new StringBuilder("");
            }

            SGLog.d("ValdaTor.Driver.SGUsbInterface", "fduUSBControlMessage() requestType[" + Integer.toHexString(requestType) + "] request[" + Integer.toHexString(request) +
                    "] value[" + Integer.toHexString(value) +
                    "] index[" + Integer.toHexString(index) +
                    "]length[" + Integer.toHexString(length) +
                    "] data[" + log.toString() + "]");

            // With no connection nothing is sent, and the failure code 2 is returned.
            if(null == mConnection) {
                return 2L;
            }

            rc = mConnection.controlTransfer(requestType,
                    request,
                    value,
                    index,
                    buffer, length, 2000);

            if (buffer != null) {
                log = new StringBuilder(buffer.length * 2);
                for (byte b : buffer)
                    log.append(String.format("%02x", b & 0xff));
            } else {
                log = new StringBuilder("");
            }

            SGLog.d("ValdaTor.Driver.SGUsbInterface", "fduUSBControlMessage() return buffer[" + log.toString() + "]");
            SGLog.d("ValdaTor.Driver.SGUsbInterface", "sendControlCommand returned " + rc + "\n");

            // Only a negative result counts as failure, so a short but non-negative transfer still
            // returns success.
            if (rc < 0) {
                SGLog.e("ValdaTor.Driver.SGUsbInterface", "fduUSBControlMessage() request failed");
                SGLog.e("ValdaTor.Driver.SGUsbInterface", "fduUSBControlMessage() requestType[" + Integer.toHexString(requestType) + "] request[" + Integer.toHexString(request) +
                        "] value[" + Integer.toHexString(value) +
                        "] index[" + Integer.toHexString(index) +
                        "]length[" + Integer.toHexString(length) + "]");
                return 2L;
            }
        }

        return SGFDxErrorCode.SGFDX_ERROR_NONE;
    }
}
