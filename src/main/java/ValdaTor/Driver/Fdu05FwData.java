/*
 * Fetches a block of sensor firmware calibration data through an ISensor, decodes its
 * little-endian fields into FW_DATA_INTERNAL, and converts that into the public FW_DATA held by
 * this object. Read(boolean[]) builds a fresh FW_DATA and has Read(FW_DATA, boolean[]) fill it
 * from the internal decode, then on success moves the fields into m_fwData. Fields that older
 * firmware versions lack are given fixed defaults during conversion. The raw bytes stay in buffer
 * after each read and can be fetched with GetFwDataInternalBuffer.
 */
package ValdaTor.Driver;

public class Fdu05FwData {
    /**
     * Raw bytes of the most recent read, replaced on each call to the package-private Read.
     */
    byte[] buffer;
    private FW_DATA m_fwData;
    private ISensor m_device;
    /**
     * Holds the first 16 bytes of the serial number passed to the constructor.
     */
    byte[] m_deviceSN = new byte[16];
    /**
     * Decoded calibration data: a 41 by 31 grid of cross points as floats, a 150 by 100 background
     * image, a 256-entry blend curve, and version-dependent sharpness, enhancement and gain
     * values.
     */
    public class FW_DATA {
        public FW_DATA() {
            this.cross_points = new Point_[41][31];
            for (int i = 0; i < 41; i++) {
                for (int j = 0; j < 31; j++) {
                    this.cross_points[i][j] = new Point_();
                }
            }
            this.background_image = new byte[150][100];
            this.blend_curve = new byte[256];
            this.sharpness = new SHARPNESS();
            this.lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
        }
        short version;
        int reserved;
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        short[] offset_values = new short[16];
        Point_[][] cross_points;
        byte[][] background_image;
        short exposure_time;
        short mean_value_blend;
        byte[] blend_curve;
        SHARPNESS sharpness;
        LOWER_PART_ENHANCEMENT lower_part_enhancement;
        short gain_value;
        short checksum;
    }
    /**
     * Mirrors the raw firmware layout, keeping each cross-point coordinate as a short integer part
     * plus a byte fraction until conversion to float.
     */
    private class FW_DATA_INTERNAL {
        private FW_DATA_INTERNAL() {
            this.cross_points = new DECIMAL_POINT[41][31];
            for (int i = 0; i < 41; i++) {
                for (int j = 0; j < 31; j++) {
                    this.cross_points[i][j] = new DECIMAL_POINT();
                }
            }
            this.background_image = new byte[150][100];
            this.blend_curve = new byte[256];
            this.sharpness = new SHARPNESS();
            this.lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
        }
        short version;
        int reserved;
        SENSOR_WINDOW window = new SENSOR_WINDOW();
        short[] offset_values = new short[16];
        DECIMAL_POINT[][] cross_points;
        byte[][] background_image;
        short exposure_time;
        short mean_value_blend;
        byte[] blend_curve;
        SHARPNESS sharpness;
        LOWER_PART_ENHANCEMENT lower_part_enhancement;
        short gain_value;
        short checksum;

        public int length() {
            // Sums the packed field sizes in read order: 2+4+8+32, then 1271 points (41×31) of 6
            // bytes each for 7626, then 15000 background bytes (150×100), 2+2, 256 curve bytes,
            // 3+3 and 2+2, for 22942 bytes.
            return DataConversion.shortLength + DataConversion.intLength + SENSOR_WINDOW.length() + (DataConversion.shortLength * 16) + (DECIMAL_POINT.length() * 1271) + (DataConversion.byteLength * 15000) + DataConversion.shortLength + DataConversion.shortLength + (DataConversion.byteLength * 256) + SHARPNESS.length() + LOWER_PART_ENHANCEMENT.length() + DataConversion.shortLength + DataConversion.shortLength;
        }
    }

    /**
     * sn must hold at least 16 bytes or the copy throws. m_fwData stays an empty FW_DATA until a
     * Read succeeds.
     */
    public Fdu05FwData(ISensor device, byte[] sn) {
        this.m_device = device;
        for (int i = 0; i < 16; i++) {
            this.m_deviceSN[i] = sn[i];
        }
        setM_fwData(new FW_DATA());
    }

    /**
     * The fraction byte counts hundredths, so integer 12 with fraction 34 gives 12.34. Both arrays
     * must be 41 by 31 with every element already created.
     */
    private void ConvertToPoint(DECIMAL_POINT[][] Src, Point_[][] Dst) {
        for (int i = 0; i < 41; i++) {
            for (int j = 0; j < 31; j++) {
                Dst[i][j].x = Src[i][j].x.integer + Src[i][j].x.fraction / 100.0f;
                Dst[i][j].y = Src[i][j].y.integer + Src[i][j].y.fraction / 100.0f;
            }
        }
    }

    /**
     * m_fwData is updated only when the read succeeds; otherwise it keeps its previous contents.
     * The arrays and nested objects are shared with fw, not copied.
     */
    public boolean Read(boolean[] calibrated) {
        FW_DATA fw = new FW_DATA();
        boolean result = Read(fw, calibrated);
        if (result) {
            getM_fwData().version = fw.version;
            getM_fwData().reserved = fw.reserved;
            getM_fwData().window = fw.window;
            getM_fwData().offset_values = fw.offset_values;
            getM_fwData().cross_points = fw.cross_points;
            getM_fwData().background_image = fw.background_image;
            getM_fwData().exposure_time = fw.exposure_time;
            getM_fwData().mean_value_blend = fw.mean_value_blend;
            getM_fwData().blend_curve = fw.blend_curve;
            getM_fwData().sharpness = fw.sharpness;
            getM_fwData().lower_part_enhancement = fw.lower_part_enhancement;
            getM_fwData().gain_value = fw.gain_value;
            getM_fwData().checksum = fw.checksum;
        }
        return result;
    }

    /**
     * The conversion runs even when the device read fails, so fw then receives the zero values of
     * a fresh internal object and the version-0 defaults.
     */
    public boolean Read(FW_DATA fw, boolean[] calibrated) {
        FW_DATA_INTERNAL internal_fw = new FW_DATA_INTERNAL();
        boolean result = Read(internal_fw);
        fw.version = internal_fw.version;
        fw.window.x = internal_fw.window.x;
        fw.window.y = internal_fw.window.y;
        fw.window.width = internal_fw.window.width;
        fw.window.height = internal_fw.window.height;
        for (int i = 0; i < 16; i++) {
            fw.offset_values[i] = internal_fw.offset_values[i];
        }
        ConvertToPoint(internal_fw.cross_points, fw.cross_points);
        // Row arrays are assigned, so fw shares the background rows with the internal object.
        for (int i = 0; i < internal_fw.background_image.length; i++) {
            fw.background_image[i] = internal_fw.background_image[i];
        }
        fw.exposure_time = internal_fw.exposure_time;
        fw.mean_value_blend = internal_fw.mean_value_blend;
        fw.checksum = internal_fw.checksum;
        for (int i = 0; i < internal_fw.blend_curve.length; i++) {
            fw.blend_curve[i] = internal_fw.blend_curve[i];
        }
        // Version 3 carries every field. Version 2 lacks gain and gets 8, and anything lower gets
        // all the defaults below.
        if (internal_fw.version >= 3) {
            fw.sharpness.level = internal_fw.sharpness.level;
            fw.sharpness.min = internal_fw.sharpness.min;
            fw.sharpness.max = internal_fw.sharpness.max;
            fw.lower_part_enhancement.pos = internal_fw.lower_part_enhancement.pos;
            fw.lower_part_enhancement.level = internal_fw.lower_part_enhancement.level;
            fw.gain_value = internal_fw.gain_value;
        } else if (internal_fw.version >= 2) {
            fw.sharpness.level = internal_fw.sharpness.level;
            fw.sharpness.min = internal_fw.sharpness.min;
            fw.sharpness.max = internal_fw.sharpness.max;
            fw.lower_part_enhancement.pos = internal_fw.lower_part_enhancement.pos;
            fw.lower_part_enhancement.level = internal_fw.lower_part_enhancement.level;
            fw.gain_value = 8;
        } else {
            // Older firmware has no enhancement data; use defaults
            fw.sharpness.level = 6;
            fw.sharpness.min = 10;
            fw.sharpness.max = 30;
            fw.lower_part_enhancement.pos = -56;
            fw.lower_part_enhancement.level = 5;
            fw.gain_value = 8;
        }
        // On success calibrated[0] is always set to false; a null array is allowed and skipped.
        if (result && calibrated != null) {
            calibrated[0] = false;
        }
        return result;
    }

    /**
     * Allocates a zeroed buffer of the full layout length and passes it to the device's
     * WriteFWData with false. It decodes only when that call returns SGFDX_ERROR_NONE. Each field
     * is stored little-endian, so its bytes are reversed before the big-endian DataConversion
     * helpers: bytes 3 and 0 at offset 0 give version 3.
     */
    boolean Read(FW_DATA_INTERNAL fw) {
        int nLength = new FW_DATA_INTERNAL().length();
        this.buffer = new byte[nLength];
        if (this.m_device.WriteFWData(this.buffer, nLength, false) != SGFDxErrorCode.SGFDX_ERROR_NONE) {
            return false;
        }
        // Firmware values are stored little-endian
        fw.version = DataConversion.toShort(new byte[]{this.buffer[1], this.buffer[0]});
        // index tracks the read position and must advance by each field's size in layout order.
        int index = DataConversion.shortLength;
        fw.reserved = DataConversion.toInt(new byte[]{this.buffer[index + 3], this.buffer[index + 2], this.buffer[index + 1], this.buffer[index]});
        index += DataConversion.intLength;
        fw.window.x = DataConversion.toShort(new byte[]{this.buffer[index + 1], this.buffer[index]});
        fw.window.y = DataConversion.toShort(new byte[]{this.buffer[index + 3], this.buffer[index + 2]});
        fw.window.width = DataConversion.toShort(new byte[]{this.buffer[index + 5], this.buffer[index + 4]});
        fw.window.height = DataConversion.toShort(new byte[]{this.buffer[index + 7], this.buffer[index + 6]});
        index += SENSOR_WINDOW.length();
        for (int i = 0; i < 16; i++) {
            fw.offset_values[i] = DataConversion.toShort(new byte[]{this.buffer[index + 1 + (i * 2)], this.buffer[(i * 2) + index]});
        }
        index += fw.offset_values.length * DataConversion.shortLength;
        // Each point takes 6 bytes: x integer, x fraction, y integer, y fraction.
        for (int y = 0; y < 41; y++) {
            for (int x = 0; x < 31; x++) {
                fw.cross_points[y][x].x.integer = DataConversion.toShort(new byte[]{this.buffer[index + 1], this.buffer[index]});
                fw.cross_points[y][x].x.fraction = this.buffer[index + 2];
                fw.cross_points[y][x].y.integer = DataConversion.toShort(new byte[]{this.buffer[index + 4], this.buffer[index + 3]});
                fw.cross_points[y][x].y.fraction = this.buffer[index + 5];
                index += 6;
            }
        }
        for (int y = 0; y < 150; y++) {
            for (int x = 0; x < 100; x++) {
                fw.background_image[y][x] = this.buffer[index];
                index++;
            }
        }
        fw.exposure_time = DataConversion.toShort(new byte[]{this.buffer[index + 1], this.buffer[index]});
        index += DataConversion.shortLength;
        fw.mean_value_blend = DataConversion.toShort(new byte[]{this.buffer[index + 1], this.buffer[index]});
        index += DataConversion.shortLength;
        for (int n = 0; n < 256; n++) {
            fw.blend_curve[n] = this.buffer[index];
            index++;
        }
        // Sharpness and enhancement bytes exist only from version 2, so index moves past them only
        // then.
        if (fw.version >= 2) {
            fw.sharpness.level = this.buffer[index];
            fw.sharpness.min = this.buffer[index + 1];
            fw.sharpness.max = this.buffer[index + 2];
            index += SHARPNESS.length();
            fw.lower_part_enhancement.pos = DataConversion.toShort(new byte[]{this.buffer[index + 1], this.buffer[index]});
            fw.lower_part_enhancement.level = this.buffer[index + 2];
            index += LOWER_PART_ENHANCEMENT.length();
        }
        // Versions below 3 stop here, leaving gain_value and checksum at 0 in the internal object.
        if (fw.version < 3) return true;
        fw.gain_value = DataConversion.toShort(new byte[]{this.buffer[index + 1], this.buffer[index]});
        index += DataConversion.shortLength;
        // checksum is read only for version 3 and later, and index is not advanced after it
        // because nothing follows.
        fw.checksum = DataConversion.toShort(new byte[]{this.buffer[index + 1], this.buffer[index]});
        return true;
    }

    public FW_DATA GetFwData() {
        return getM_fwData();
    }

    /**
     * Returns the raw array from the last read, or null before any read, without copying it.
     */
    public byte[] GetFwDataInternalBuffer() {
        return this.buffer;
    }

    /**
     * Four shorts, 8 bytes, in the order x, y, width, height.
     */
    public static class SENSOR_WINDOW {
        short x;
        short y;
        short width;
        short height;

        public static int length() {
            return (DataConversion.shortLength * 4);
        }
    }
    /**
     * Three bytes when packed: a 2-byte integer part, then a 1-byte fraction.
     */
    private static class DECIMAL_ {
        short integer;
        byte fraction;

        public static int length() {
            return DataConversion.shortLength + DataConversion.byteLength;
        }
    }
    private static class DECIMAL_POINT {
        public DECIMAL_POINT() {
        }

        DECIMAL_ x = new DECIMAL_();
        DECIMAL_ y = new DECIMAL_();

        public static int length() {
            return DECIMAL_.length() * 2;
        }
    }
    private static class Point_ {
        float x;
        float y;
    }
    private static class SHARPNESS {
        byte level;
        byte min;
        byte max;

        public static int length() {
            return DataConversion.byteLength * 3;
        }
    }
    /**
     * Packed as a 2-byte position followed by a 1-byte level, 3 bytes in all.
     */
    private static class LOWER_PART_ENHANCEMENT {
        short pos;
        byte level;

        public static int length() {
            return DataConversion.byteLength + DataConversion.shortLength;
        }
    }

    public FW_DATA getM_fwData() {
        return m_fwData;
    }

    public void setM_fwData(FW_DATA m_fwData) {
        this.m_fwData = m_fwData;
    }
}
