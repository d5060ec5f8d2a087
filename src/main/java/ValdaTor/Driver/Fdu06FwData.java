/*
 * Reads one firmware data block from an ISensor into a raw byte buffer, decodes it into a header,
 * exposure time, sensor window and a grid of fixed-point cross points, and checks it against a
 * CRC-16 stored in the header. The public path is Read(isValid, rawSn), which calls Read(FW_DATA,
 * ...), then Read(FW_DATA_INTERNAL, isValid), then Read(FW_DATA_INTERNAL), which does the device
 * call. The header and window are decoded into static fields shared by every FW_DATA_INTERNAL, and
 * the raw bytes stay in the buffer field for the checksum step. The header version picks how the
 * grid is turned into float points: version 4096 maps the full 31x27 grid directly, and version
 * 256 expands a 16x14 grid by interpolation.
 */
package ValdaTor.Driver;

import java.io.IOException;

public class Fdu06FwData {

    /**
     * Byte positions of each field counted from the checksum at position 0; with two-byte shorts
     * and four-byte ints, size is at 2, version at 4, reserved at 6, exposure time at 10 and the
     * window at 14.
     */
    private static final int FW_DATA_INTERNAL_OFFSET_SIZE           = 0 + DataConversion.shortLength;
    private static final int FW_DATA_INTERNAL_OFFSET_VERSION        = FW_DATA_INTERNAL_OFFSET_SIZE + DataConversion.shortLength;
    private static final int FW_DATA_INTERNAL_OFFSET_RESERVED       = FW_DATA_INTERNAL_OFFSET_VERSION + DataConversion.shortLength;
    private static final int FW_DATA_INTERNAL_OFFSET_EXPOSURE_TIME  = FW_DATA_INTERNAL_OFFSET_RESERVED + DataConversion.intLength;
    private static final int FW_DATA_INTERNAL_OFFSET_WINDOW         = FW_DATA_INTERNAL_OFFSET_EXPOSURE_TIME + DataConversion.intLength;
    private static final int FW_DATA_INTERNAL_OFFSET_CROSS_POINTS   = FW_DATA_INTERNAL_OFFSET_WINDOW + Fdu05FwData.SENSOR_WINDOW.length();

    /**
     * Holds an empty, all-zero FW_DATA from construction and is replaced only when Read(isValid,
     * rawSn) succeeds.
     */
    private FW_DATA m_fwData;
    private ISensor m_device;
    /**
     * A private 16-byte copy, so later changes to the caller's array do not reach it.
     */
    byte            m_deviceSN[];
    int             m_fwVersionToWrite;
    /**
     * Raw bytes of the most recent block read; the checksum step reads its payload from here after
     * decoding.
     */
    byte[] buffer;

    private static class FW_DATA_INTERNAL
    {
        /**
         * Static, so every instance shares one header and one window, and each constructor call
         * replaces both; they stay null until the first instance is built, so
         * Read(FW_DATA_INTERNAL) needs one constructed first.
         */
        static FW_DATA_INTERNAL_HEADER hdr;
        static SENSOR_WINDOW           window;
        int exposure_time;
        DECIMAL_POINT[][] cross_points;

        private FW_DATA_INTERNAL()
        {
            hdr = new FW_DATA_INTERNAL_HEADER();
            window = new SENSOR_WINDOW();
            // All 837 cells are created up front because Read assigns into the fields of existing
            // cells rather than creating new ones.
            cross_points = new DECIMAL_POINT[31][27];
            for (int i = 0; i < 31; i++)
            {
                for(int j = 0; j < 27; j++)
                {
                    cross_points[i][j] = new DECIMAL_POINT();
                }
            }
        }

        /**
         * With two-byte shorts and four-byte ints this is 10 + 4 + 8 + 6 * 837 = 5044 bytes, the
         * size IsValidHeader expects for version 4096.
         */
        public static int length() { return FW_DATA_INTERNAL_HEADER.length() + //header
                DataConversion.intLength +  // exposure_time
                SENSOR_WINDOW.length() + //window
                DECIMAL_POINT.length() * 31 * 27; // cross_points
    }
};

    private static class FW_DATA_INTERNAL_HEADER
    {
        /**
         * Holds the CRC-16 of the block's bytes that follow it, up to the total length in size.
         */
        short checksum;
        short size;
        short version;
        int   reserved;

        public static int length() { return DataConversion.shortLength * 3 +
                DataConversion.intLength;
        }

    };

    private static class FW_DATA_INTERNAL_SHORT
    {
        /**
         * Separate statics from FW_DATA_INTERNAL's, but Read(FW_DATA, ...) points them at that
         * class's header and window objects.
         */
        static FW_DATA_INTERNAL_HEADER hdr;
        static SENSOR_WINDOW           window;
        int exposure_time;
        DECIMAL_POINT cross_points[][];

        private FW_DATA_INTERNAL_SHORT()
        {
            hdr = new FW_DATA_INTERNAL_HEADER();
            window = new SENSOR_WINDOW();
            cross_points = new DECIMAL_POINT[16][14];
            for (int i = 0; i < 16; i++)
            {
                for(int j = 0; j < 14; j++)
                {
                    cross_points[i][j] = new DECIMAL_POINT();
                }
            }
        }

        /**
         * With the same field sizes this is 22 + 6 * 224 = 1366 bytes, the size IsValidHeader
         * expects for version 256.
         */
        public static int length() { return FW_DATA_INTERNAL_HEADER.length() + //header
                DataConversion.intLength +  // exposure_time
                SENSOR_WINDOW.length() + //window
                DECIMAL_POINT.length() * 16 * 14; // cross_points
        }
    };

    public static class SENSOR_WINDOW{
        short x;
        short y;
        short width;
        short height;

        public static int length() { return DataConversion.shortLength * 4; };
    }

    /**
     * Decoded form handed out by GetFwDataInternalBuffer's sibling GetFwData; as an inner class,
     * code outside needs an Fdu06FwData instance to create one.
     */
    public class FW_DATA
    {
        short version;
        int reserved;
        int exposure_time;
        SENSOR_WINDOW window;
        Point_ cross_points[][];

        public FW_DATA()
        {
            window = new SENSOR_WINDOW();
            // Always the full 31x27 grid, whatever the block's version, so both decoding paths
            // fill the same shape.
            cross_points = new Point_[31][27];
            for (int i = 0; i < 31; i++)
            {
                for(int j = 0; j < 27; j++)
                {
                    cross_points[i][j] = new Point_();
                }
            }
        }
    };

    private static class DECIMAL_POINT
    {
        DECIMAL_ x;
        DECIMAL_ y;

        public DECIMAL_POINT() {
            x = new DECIMAL_();
            y = new DECIMAL_();
        }

        public static int length() { return DECIMAL_.length() * 2; }
    }

    /**
     * Fixed-point number: ToPoint adds fraction as hundredths to integer, and since fraction is a
     * signed byte, wire values from 128 to 255 come out negative.
     */
    private static class DECIMAL_
    {
        short integer;
        byte fraction;

        public static int length() { return DataConversion.shortLength + DataConversion.byteLength; }
    }

    private static class Point_
    {
        float x;
        float y;
        Point_(){}
    };

    public Fdu06FwData(ISensor device, byte[] deviceSN, int fwVersionToWrite)
    {
        m_device = device;
        // Only the first 16 bytes are copied; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        m_deviceSN = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            m_deviceSN[i] = deviceSN[i];
        }

        m_fwVersionToWrite = fwVersionToWrite;
        setM_fwData(new FW_DATA());
    }


    /**
     * Both grids must be at least 31x27, since the loop bounds are fixed rather than taken from
     * the arrays.
     */
    private void ConvertToPoints(DECIMAL_POINT[][] source, Point_[][] target)
    {
        for (int i = 0; i < 31; i++)
        {
            for (int j = 0; j < 27; j++)
            {
                ToPoint(source[i][j], target[i][j]);
            }
        }
    }

    private void ToPoint(DECIMAL_POINT source, Point_ target)
    {
        // For integer 12 and fraction 34 the result is 12.34; for fraction -5 it is 11.95.
        target.x = (float) (source.x.integer + ((double) source.x.fraction) / 100.0);
        target.y = (float) (source.y.integer + ((double) source.y.fraction) / 100.0);
    }

    boolean Read(FW_DATA_INTERNAL data)
    {
        long errorCode;
        // The full-layout size is requested even for a version 256 block, so the decoded grid of
        // such a block also takes in bytes past its own end.
        int size = FW_DATA_INTERNAL.length();
        buffer = new byte[size];
        errorCode = this.m_device.WriteFWData(buffer, size, false);

        if (errorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
        {
            // Each multi-byte field's bytes are handed to DataConversion in reverse buffer order,
            // highest index first.
            FW_DATA_INTERNAL.hdr.checksum = DataConversion.toShort(new byte[] { buffer[1], buffer[0] });
            FW_DATA_INTERNAL.hdr.size = DataConversion
                    .toShort(new byte[] { buffer[FW_DATA_INTERNAL_OFFSET_SIZE + 1], buffer[FW_DATA_INTERNAL_OFFSET_SIZE] });
            FW_DATA_INTERNAL.hdr.version = DataConversion
                    .toShort(new byte[] { buffer[FW_DATA_INTERNAL_OFFSET_VERSION + 1], buffer[FW_DATA_INTERNAL_OFFSET_VERSION] });
            FW_DATA_INTERNAL.hdr.reserved = DataConversion
                    .toInt(new byte[] { buffer[FW_DATA_INTERNAL_OFFSET_RESERVED + 3], buffer[FW_DATA_INTERNAL_OFFSET_RESERVED + 2],
                            buffer[FW_DATA_INTERNAL_OFFSET_RESERVED + 1], buffer[FW_DATA_INTERNAL_OFFSET_RESERVED]});
            // Exposure time goes into the instance passed in, while the header and window go into
            // the shared statics.
            data.exposure_time  = DataConversion
                    .toInt(new byte[] { buffer[FW_DATA_INTERNAL_OFFSET_EXPOSURE_TIME + 3],
                            buffer[FW_DATA_INTERNAL_OFFSET_EXPOSURE_TIME + 2], buffer[FW_DATA_INTERNAL_OFFSET_EXPOSURE_TIME + 1],
                            buffer[FW_DATA_INTERNAL_OFFSET_EXPOSURE_TIME] });
            FW_DATA_INTERNAL.window.x = DataConversion
                    .toShort(new byte[]{ buffer[FW_DATA_INTERNAL_OFFSET_WINDOW + 1], buffer[FW_DATA_INTERNAL_OFFSET_WINDOW] });
            FW_DATA_INTERNAL.window.y = DataConversion
                    .toShort(new byte[]{ buffer[FW_DATA_INTERNAL_OFFSET_WINDOW + 3], buffer[FW_DATA_INTERNAL_OFFSET_WINDOW + 2] });
            FW_DATA_INTERNAL.window.width = DataConversion
                    .toShort(new byte[]{ buffer[FW_DATA_INTERNAL_OFFSET_WINDOW + 5], buffer[FW_DATA_INTERNAL_OFFSET_WINDOW + 4] });
            FW_DATA_INTERNAL.window.height = DataConversion
                    .toShort(new byte[]{ buffer[FW_DATA_INTERNAL_OFFSET_WINDOW + 7], buffer[FW_DATA_INTERNAL_OFFSET_WINDOW + 6] });
            // The grid starts right after the eight window bytes, and offset then advances through
            // it row by row.
            int offset = FW_DATA_INTERNAL_OFFSET_WINDOW + SENSOR_WINDOW.length();

            for (int i = 0; i < 31; i++)
            {
                for (int j = 0; j < 27; j++)
                {
                    data.cross_points[i][j].x.integer = DataConversion.toShort(new byte[] { buffer[offset + 1], buffer[offset] });
                    data.cross_points[i][j].x.fraction = buffer[offset + 2];
                    data.cross_points[i][j].y.integer = DataConversion.toShort(new byte[] { buffer[offset + 4], buffer[offset + 3] });
                    data.cross_points[i][j].y.fraction = buffer[offset + 5];
                    // Each cell takes six bytes: x integer, x fraction, y integer, y fraction,
                    // with j varying fastest.
                    offset += 6;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Fills pHdr from a header-sized read, returning false if the device call fails or
     * deserializing throws an IOException or ClassNotFoundException.
     */
    boolean ReadHeader(FW_DATA_INTERNAL_HEADER pHdr)
    {
        long errorCode;
        int length = FW_DATA_INTERNAL_HEADER.length();
        byte[] buffer = new byte[length];
        errorCode = this.m_device.WriteFWData(buffer, length, false);
        if (errorCode == SGFDxErrorCode.SGFDX_ERROR_NONE)
        {
            try
            {
                // DataConversion.getObject must yield a FW_DATA_INTERNAL_HEADER for this cast to
                // succeed.
                FW_DATA_INTERNAL_HEADER header = (FW_DATA_INTERNAL_HEADER)DataConversion.getObject(buffer);
                pHdr.checksum = header.checksum;
                pHdr.size = header.size;
                pHdr.version = header.version;
                pHdr.reserved = header.reserved;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Adds checksum validation to the plain read; isValid[0] is set only when the header passes
     * IsValidHeader, and otherwise keeps whatever the caller put there.
     */
    boolean Read(FW_DATA_INTERNAL data, boolean[] isValid)
    {
        boolean ret = Read(data);
        if (ret)
        {
            if (IsValidHeader(FW_DATA_INTERNAL.hdr))
            {
                // The payload skips the checksum field and runs to the declared size; for a
                // 5044-byte block with two-byte shorts that is 5042 bytes, from buffer[2] to
                // buffer[5043].
                int payloadSize = FW_DATA_INTERNAL.hdr.size - DataConversion.shortLength;
                byte[] payload = new byte[payloadSize];
                for (int i = 0; i < payloadSize; i++)
                {
                    payload[i] = buffer[i + DataConversion.shortLength];
                }
                short checksum = crc16(payload, payloadSize);
                if (checksum == FW_DATA_INTERNAL.hdr.checksum)
                {
                    if (isValid != null)
                    {
                        isValid[0] = true;
                    }
                }
                else
                {
                    if (isValid != null)
                    {
                        isValid[0] = false;
                    }
                }
            }
        }
        // The result reports only the device call; a checksum mismatch shows up in isValid[0]
        // alone.
        return ret;
    }

    /**
     * The conversion below runs whatever isValid reports, and a version below 256 leaves the cross
     * points at their initial zeros while still copying the header and window.
     */
    boolean Read(FW_DATA data, boolean[] isValid, boolean rawSn)
    {
        FW_DATA_INTERNAL data_internal = new FW_DATA_INTERNAL();
        buffer = new byte[FW_DATA_INTERNAL.length()];
        boolean ret = Read(data_internal, isValid);
        if (ret)
        {
            data.version = FW_DATA_INTERNAL.hdr.version;
            data.reserved = FW_DATA_INTERNAL.hdr.reserved;
            data.exposure_time = data_internal.exposure_time;
            data.window.x = FW_DATA_INTERNAL.window.x;
            data.window.y = FW_DATA_INTERNAL.window.y;
            data.window.width = FW_DATA_INTERNAL.window.width;
            data.window.height = FW_DATA_INTERNAL.window.height;
            // Ranges, not exact values, choose the path: any version from 4096 up maps the grid
            // directly, and 256 to 4095 expands the short grid.
            if (data.version >= 4096)
            {
                ConvertToPoints(data_internal.cross_points, data.cross_points);
            }
            else if (data.version >= 256)
            {
                FW_DATA_INTERNAL_SHORT data_internal_short = new FW_DATA_INTERNAL_SHORT();
                // The buffer holds the 16x14 grid row by row, but it was decoded as 31x27 rows,
                // so each short-grid cell is taken from its place in that order.
                for (int i = 0; i < 16 * 14; i++)
                {
                    // For example, short cell i = 30 lands at [2][2] and is taken from decoded
                    // cell [1][3], since 30 = 1 * 27 + 3.
                    data_internal_short.cross_points[i / 14][i % 14] = data_internal.cross_points[i / 27][i % 27];
                }
                data_internal_short.exposure_time = data_internal.exposure_time;
                // Points the short layout's statics at the same header and window objects rather
                // than copying them.
                FW_DATA_INTERNAL_SHORT.hdr = FW_DATA_INTERNAL.hdr;
                FW_DATA_INTERNAL_SHORT.window = FW_DATA_INTERNAL.window;
                ExpandPoints(data_internal_short.cross_points, data.cross_points);
            }
        }
        return ret;
    }

    /**
     * Places each source cell on the even rows and columns of the 31x27 target, then fills the
     * gaps by averaging; every averaging pass reads only cells that the first pass has already
     * set.
     */
    void ExpandPoints(DECIMAL_POINT[][] source, Point_[][] target)
    {
        Point_ point = new Point_();
        for (int i = 0; i < 31; i += 2)
        {
            for (int j = 0; j < 27; j += 2)
            {
                // Source [i/2][j/2] reaches [15][13] at i = 30, j = 26, the last cell of the 16x14
                // grid; point is reused as scratch space for each conversion.
                ToPoint(source[i / 2][j / 2], point);
                target[i][j].x = point.x;
                target[i][j].y = point.y;
            }
        }
        for (int i = 0; i < 31; i += 2)
        {
            for (int j = 1; j < 27; j += 2)
            {
                // Even rows, odd columns: the mean of the left and right neighbours, so (10, 20)
                // and (14, 20) give (12, 20).
                target[i][j].x = (float) ((target[i][j - 1].x + target[i][j + 1].x) / 2.0);
                target[i][j].y = (float) ((target[i][j - 1].y + target[i][j + 1].y) / 2.0);
            }
        }
        for (int i = 1; i < 31; i += 2)
        {
            for (int j = 0; j < 27; j += 2)
            {
                // Odd rows, even columns: the mean of the cells above and below, both on even
                // rows.
                target[i][j].x = (float) ((target[i - 1][j].x + target[i + 1][j].x) / 2.0);
                target[i][j].y = (float) ((target[i - 1][j].y + target[i + 1][j].y) / 2.0);
            }
        }
        for (int i = 1; i < 31; i += 2)
        {
            for (int j = 1; j < 27; j += 2)
            {
                // Odd rows and odd columns: the mean of the four diagonal neighbours, all on even
                // rows and even columns.
                target[i][j].x = (float) ((target[i - 1][j - 1].x + target[i - 1][j + 1].x + target[i + 1][j - 1].x
                        + target[i + 1][j + 1].x) / 4.0);
                target[i][j].y = (float) ((target[i - 1][j - 1].y + target[i - 1][j + 1].y + target[i + 1][j - 1].y
                        + target[i + 1][j + 1].y) / 4.0);
            }
        }
    }

    /**
     * Reads into a fresh FW_DATA so that a failed read leaves the current m_fwData unchanged.
     */
    boolean Read(boolean[] isValid, boolean rawSn)
    {
        FW_DATA fwData = new FW_DATA();
        boolean ret = Read(fwData, isValid, rawSn);
        if (ret)
        {
            setM_fwData(fwData);
        }
        return ret;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, taking each byte most significant bit first and
     * starting from the crc passed in.
     */
    short crc16mp(short crc, byte buf[], int length)
    {
        short polynomial = 0x1021;
        for (int i = 0; i < length; i++)
        {
            // Casting to short keeps only the low 16 bits, so the byte lands in the high eight
            // bits and its sign extension is dropped.
            crc ^= (short) ((short)buf[i] << 8);
            for (short j = 0; j < 8; j++)
            {
                // crc is promoted to int with sign extension, so this tests bit 15, the bit about
                // to be shifted out.
                if ((crc & 0x8000) != 0)
                {
                    crc = (short) (((crc << 1) ^ polynomial));
                }
                else
                {
                    crc <<= 1;
                }
            }
        }
        return crc;
    }

    /**
     * Checksums the first length bytes starting from zero; a length longer than buf throws
     * ArrayIndexOutOfBoundsException.
     */
    short crc16(byte[] buf, int length)
    {
        byte[] tempBuf = new byte[length];
        for (int i = 0; i < length; i++)
        {
            tempBuf[i] = buf[i];
        }

        return crc16mp((short) 0x0000, tempBuf, length);
    }

    /**
     * Accepts only the two known pairs, version 4096 with the full size or version 256 with the
     * short size; any other version, or a wrong size, fails.
     */
    boolean IsValidHeader(FW_DATA_INTERNAL_HEADER hdr)
    {
        if (hdr.size > 0)
        {
            if ((hdr.version == 4096) && (hdr.size == FW_DATA_INTERNAL.length()))
            {
                return true;
            }
            if ((hdr.version == 256) && (hdr.size == FW_DATA_INTERNAL_SHORT.length()))
            {
                return true;
            }
        }
        return false;
    }

    public FW_DATA GetFwData()
    {
        return getM_fwData();
    }

    /**
     * Returns the field itself, not a copy, so changes by the caller show up in the next checksum
     * step until another read replaces it.
     */
    public byte[] GetFwDataInternalBuffer()
    {
        return buffer;
    }

    public FW_DATA getM_fwData() {
        return m_fwData;
    }

    public void setM_fwData(FW_DATA m_fwData) {
        this.m_fwData = m_fwData;
    }

}
