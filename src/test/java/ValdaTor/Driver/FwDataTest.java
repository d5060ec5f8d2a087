/*
 * Checks two firmware-data readers against a fake sensor whose flash array serves as the device's
 * firmware block, and checks the error path of the serial number read. Each test lays out bytes
 * with putShort, little-endian, then asserts on what the reader parsed, reading the private point
 * grid by reflection.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;

/** Reading the sensor's calibration block and serial number, from a sensor that holds them. */
public class FwDataTest {

    private static final byte[] SN = new byte[16];

    @Test
    public void halfResolutionGridIsExpandedFromItsOwnRows() throws Exception {
        // version 256: header, exposure time and window (22 bytes), then 16 x 14 points of 6 bytes
        Sensor sensor = new Sensor(5044);
        // 1366 = 22 + 6 × 16 × 14, the span of the header plus all 224 points.
        putShort(sensor.flash, 2, 1366);
        putShort(sensor.flash, 4, 256);
        for (int k = 0; k < 16 * 14; k++) {
            // Each point's first short is its own index k, so a parsed x value names the source
            // point it came from.
            putShort(sensor.flash, 22 + 6 * k, k);
        }
        Fdu06FwData data = new Fdu06FwData(sensor, SN, 0);
        assertTrue(data.Read(new boolean[1], false));

        // Expanded row 2, column 0 comes from source row 1, column 0, which is index 1 × 14 + 0 =
        // 14. Row 30, column 26 comes from row 15, column 13, which is index 15 × 14 + 13 = 223.
        assertEquals(14f, x(data.GetFwData(), 2, 0), 0f);
        assertEquals(223f, x(data.GetFwData(), 30, 26), 0f);
    }

    @Test
    public void versionOneBlockIsCheckedAgainstTheChecksumStoredAfterItsBlendCurve() {
        // version 1 data ends with the blend curve; its checksum follows, low byte first
        Sensor sensor = new Sensor(20872);
        putShort(sensor.flash, 0, 1);
        for (int i = 2; i < 20862; i++) {
            sensor.flash[i] = (byte) (i * 7);
        }
        Fdu07FwData data = new Fdu07FwData(sensor, SN);
        // The checksum covers bytes 2 to 20861: everything after the version short, up to the
        // stored checksum.
        byte[] covered = new byte[20860];
        System.arraycopy(sensor.flash, 2, covered, 0, covered.length);
        // crc16 of the covered bytes is stored low byte first at 20862, right after them.
        putShort(sensor.flash, 20862, data.crc16(covered, covered.length));
        boolean[] crc = new boolean[1];
        assertTrue(data.Read(crc));
        assertTrue(crc[0]);

        // Changing one covered byte must clear the checksum flag, while Read itself still reports
        // success.
        sensor.flash[100]++;
        assertTrue(data.Read(crc));
        assertFalse(crc[0]);
    }

    @Test
    public void failedSerialNumberTransferIsReported() {
        Sensor sensor = new Sensor(0);
        sensor.setSGUsbInterface(new SGUsbInterface() {
            @Override
            public long fduUSBControlMessage(int requestType, int request, int value, int index, byte[] buffer, int length) {
                // Every control transfer answers with result code 2, and the read must pass that
                // code back unchanged.
                return 2L;
            }
        });
        assertEquals(2L, sensor.vxdReadSerialNum(new byte[15]));
    }

    private static void putShort(byte[] flash, int at, int value) {
        // Low byte first, then the next eight bits; any bits above sixteen are dropped.
        flash[at] = (byte) value;
        flash[at + 1] = (byte) (value >> 8);
    }

    private static float x(Object fwData, int row, int column) throws Exception {
        // cross_points is private, so the grid and each point's x are read by reflection.
        Field points = fwData.getClass().getDeclaredField("cross_points");
        points.setAccessible(true);
        Object point = ((Object[][]) points.get(fwData))[row][column];
        Field x = point.getClass().getDeclaredField("x");
        x.setAccessible(true);
        return x.getFloat(point);
    }

    /** A sensor whose firmware block is flash; a firmware transfer copies it into the caller's buffer. */
    private static class Sensor extends ISensor {
        final byte[] flash;

        Sensor(int size) {
            flash = new byte[size];
        }

        @Override
        public long WriteFWData(byte[] fwData, int iSize, boolean bInternal) {
            return WriteFWData(0, fwData, iSize, bInternal);
        }

        @Override
        public long WriteFWData(int offset, byte[] fwData, int iSize, boolean bClean) {
            // Copies iSize bytes out of flash starting at offset into the caller's buffer, then
            // reports success with 0.
            System.arraycopy(flash, offset, fwData, 0, iSize);
            return 0L;
        }

        /**
         * The remaining operations do nothing and return 0, the driver's success code.
         */
        @Override public long openDevice(long nDeviceId) { return 0L; }
        @Override public long close() { return 0L; }
        @Override public long closeDevice() { return 0L; }
        @Override public long getDeviceInfo(DeviceInfoParam deviceInfoParam) { return 0L; }
        @Override public long captureImage(byte[] imageBuffer, boolean isFingerPrint, boolean WriteDump, int[] AGCGainUse, int[] AGCExposureUse, boolean[] bStatusOfTouch) { return 0L; }
        @Override public long captureImage(byte[] imageBuffer, boolean WriteDump, int[] AGCGainUse, int[] AGCExposureUse, boolean[] bStatusOfTouch) { return 0L; }
        @Override public long getStatusOfTouchChip(boolean[] bStatusOfTouchChip) { return 0L; }
        @Override public void writeData(byte data, byte functionID) { }
        @Override public long getImage(byte[] imageBuffer) { return 0L; }
        @Override public long setBrightnessEx(int n, boolean bSetStatus) { return 0L; }
        @Override public long setExposureEx(long exposureMode, long exposureVal) { return 0L; }
        @Override public long dumpFrame() { return 0L; }
    }
}
