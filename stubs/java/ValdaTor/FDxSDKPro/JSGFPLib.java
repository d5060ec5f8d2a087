/*
 * Stand-in for the vendor's fingerprint SDK (a device with native libraries that no registry
 * serves): finds a sensor of the vendor's USB id through the UsbManager, and plays the sensor's part
 * with an image that a run or a test places on it (placeFinger). A template is derived from the
 * image deterministically (SHA-256), and two templates match when they are equal.
 */
package ValdaTor.FDxSDKPro;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class JSGFPLib {

    /** The vendor id the driver looks for (ValdaTor.Driver.ISensor). */
    public static final int VENDOR_ID = 0x1162;
    public static final int IMAGE_WIDTH = 260;
    public static final int IMAGE_HEIGHT = 300;
    public static final int IMAGE_DPI = 500;
    public static final int TEMPLATE_SIZE = 32;

    private static final long ERROR_NONE = 0L;
    private static final long ERROR_INVALID_PARAM = 3L;
    private static final long ERROR_DEVICE_NOT_FOUND = 55L;
    private static final long ERROR_NO_FINGER = 57L;

    private static byte[] fingerImage;
    private static int placements;

    private final UsbManager usbManager;
    private UsbDevice usbDevice;
    private boolean opened;

    public JSGFPLib(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /** The device's part: a finger lies on the sensor with this image, until removeFinger. */
    public static synchronized void placeFinger(byte[] image) {
        fingerImage = Arrays.copyOf(image, image.length);
        placements++;
    }

    public static synchronized void removeFinger() {
        fingerImage = null;
    }

    /** Counts placements, so that one placement is reported once. */
    static synchronized int fingerPlacement() {
        return fingerImage == null ? 0 : placements;
    }

    public long Init(long deviceId) {
        usbDevice = null;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_ID) {
                usbDevice = device;
                return ERROR_NONE;
            }
        }
        return ERROR_DEVICE_NOT_FOUND;
    }

    public UsbDevice GetUsbDevice() {
        return usbDevice;
    }

    public UsbManager GetUsbManager() {
        return usbManager;
    }

    public long OpenDevice(long deviceId) {
        if (usbDevice == null) {
            return ERROR_DEVICE_NOT_FOUND;
        }
        opened = true;
        return ERROR_NONE;
    }

    boolean isOpened() {
        return opened;
    }

    public long GetDeviceInfo(SGDeviceInfoParam info) {
        info.imageWidth = IMAGE_WIDTH;
        info.imageHeight = IMAGE_HEIGHT;
        info.imageDPI = IMAGE_DPI;
        return ERROR_NONE;
    }

    public long SetTemplateFormat(short format) {
        return ERROR_NONE;
    }

    public long GetMaxTemplateSize(int[] size) {
        size[0] = TEMPLATE_SIZE;
        return ERROR_NONE;
    }

    public long WriteData(byte functionId, byte value) {
        return ERROR_NONE;
    }

    /** Copies the image of the finger on the sensor into the buffer. */
    public long GetImage(byte[] buffer) {
        byte[] image;
        synchronized (JSGFPLib.class) {
            image = fingerImage;
        }
        if (!opened || image == null) {
            return ERROR_NO_FINGER;
        }
        Arrays.fill(buffer, (byte) 0);
        System.arraycopy(image, 0, buffer, 0, Math.min(image.length, buffer.length));
        return ERROR_NONE;
    }

    public long CreateTemplate(SGFingerInfo fingerInfo, byte[] image, byte[] template) {
        if (image == null || template == null) {
            return ERROR_INVALID_PARAM;
        }
        byte[] digest = templateOf(image);
        Arrays.fill(template, (byte) 0);
        System.arraycopy(digest, 0, template, 0, Math.min(digest.length, template.length));
        return ERROR_NONE;
    }

    /** A null template never matches. */
    public long MatchTemplate(byte[] template1, byte[] template2, long securityLevel, boolean[] matched) {
        matched[0] = template1 != null && template2 != null && Arrays.equals(template1, template2);
        return ERROR_NONE;
    }

    public long CloseDevice() {
        opened = false;
        return ERROR_NONE;
    }

    public long Close() {
        usbDevice = null;
        return ERROR_NONE;
    }

    private static byte[] templateOf(byte[] image) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(image);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
