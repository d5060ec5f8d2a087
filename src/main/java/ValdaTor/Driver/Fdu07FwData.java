/*
 * Reads a sensor's firmware data block and parses it into typed fields. The block is a fixed byte
 * layout: sensor window, offset values, a 31 by 27 grid of float point pairs and a 110 by 126 byte
 * image. Exposure and blend settings follow, then sharpness, enhancement, gain and checksum fields
 * that depend on the version. Read(boolean[]) builds an FW_DATA, and Read(FW_DATA, boolean[])
 * fills a FW_DATA_INTERNAL through the CRC wrapper, which calls the raw Read that fetches the
 * block into m_buffer and parses it. The public copy then fills defaults for fields the version
 * lacks. The offset constants place each field, and GetOffsetChecksum picks where the CRC-16 ends
 * and the checksum sits for versions 1 to 3.
 */
package ValdaTor.Driver;

public class Fdu07FwData {
	private ISensor m_device;
	/**
	 * Holds the raw block of the most recent raw Read; it is replaced on every call and handed out
	 * as is by GetFwDataInternalBuffer.
	 */
	byte[] m_buffer;
	/**
	 * Copy of the first 16 bytes of the serial number given to the constructor.
	 */
	byte[] m_deviceSN;
	/**
	 * Last successfully read data; it starts as a default FW_DATA, so it is not null after
	 * construction.
	 */
	private FW_DATA m_fwData;

	/**
	 * Only its wire size is defined here: two coordinates of one short and one byte each.
	 */
	static private class DECIMAL_POINT {
		DECIMAL_ x = new DECIMAL_();
		DECIMAL_ y = new DECIMAL_();

		public DECIMAL_POINT() {
		}

		public static int length() {
			return 2 * DECIMAL_.length();
		}
	}

	private static class DECIMAL_ {
		public static int length() {
			return DataConversion.shortLength + DataConversion.byteLength;
		}
	}

	/**
	 * Four shorts, parsed from the block in x, y, width, height order.
	 */
	public static class SENSOR_WINDOW {
		short x;
		short y;
		short width;
		short height;

		static public int length() {
			return DataConversion.shortLength * 4;
		}
	}

	static private class Point_ {
		float x;
		float y;

		public static int length() {
			return DataConversion.floatLength * 2;
		}
	};

	public static class SHARPNESS {
		byte level;
		byte min;
		byte max;

		public static int length() {
			return DataConversion.byteLength * 3;
		}
	};

	public static class LOWER_PART_ENHANCEMENT {
		short pos;
		byte level;

		public static int length() {
			return DataConversion.byteLength + DataConversion.shortLength;
		}
	}

	/**
	 * Mirrors the field order of the block. The reserved int has no counterpart in FW_DATA, and
	 * the checksum comes from the block from version 3 on, or from ReadChecksum before that.
	 */
	static private class FW_DATA_INTERNAL {
		short version;
		int reserved;
		SENSOR_WINDOW window = new SENSOR_WINDOW();
		short[] offset_values = new short[16];
		Point_[][] cross_points = new Point_[31][27];
		byte[][] background_image = new byte[110][126];
		short exposure_time;
		short mean_value_blend;
		byte[] blend_curve = new byte[256];
		short gain_value;

		SHARPNESS sharpness;
		LOWER_PART_ENHANCEMENT lower_part_enhancement;
		short checksum;

		public FW_DATA_INTERNAL(){
			for (int row=0; row<31; row++)
				for (int col=0; col<27; col++)
					cross_points[row][col] = new Point_();
			sharpness=new SHARPNESS();
			lower_part_enhancement=new LOWER_PART_ENHANCEMENT();
		}
		/**
		 * Always the full version 3 size, whatever version was read; counting shorts as 2 bytes
		 * and ints and floats as 4, as the parser's indexing does, this totals 20872 bytes.
		 */
		public int length() {
			return DataConversion.shortLength + DataConversion.intLength + SENSOR_WINDOW.length() + 16
					* DataConversion.shortLength + 31 * 27 * Point_.length()
					+ 110 * 126 * DataConversion.byteLength + DataConversion.shortLength + DataConversion.shortLength
					+ 256 * DataConversion.byteLength + SHARPNESS.length() + LOWER_PART_ENHANCEMENT.length()
					+ DataConversion.shortLength
					+ DataConversion.shortLength;
		}
	}

	/**
	 * Caller-facing copy without the reserved int; being an inner class, it is created through an
	 * Fdu07FwData instance.
	 */
	public class FW_DATA {
		short version;
		SENSOR_WINDOW window = new SENSOR_WINDOW();
		short[] offset_values = new short[16];
		Point_[][] cross_points = new Point_[31][27];
		byte[][] background_image = new byte[110][126];
		short exposure_time;
		short mean_value_blend;
		byte[] blend_curve = new byte[256];
		short gain_value;
		short checksum;
		SHARPNESS sharpness;
		LOWER_PART_ENHANCEMENT lower_part_enhancement;

		public FW_DATA(){
			for (int row=0; row<31; row++)
				for (int col=0; col<27; col++)
					cross_points[row][col] = new Point_();
			sharpness=new SHARPNESS();
			lower_part_enhancement=new LOWER_PART_ENHANCEMENT();
		}
	}

	// the version and reserved fields precede the sensor window
	public static final int FW_DATA_INTERNAL_OFFSET_OFFSET_VALUES = SENSOR_WINDOW.length() + 6;
	/**
	 * Each offset chains from the previous field. With 2-byte shorts, 4-byte floats and 1-byte
	 * bytes, offset values start at 14, cross points at 46, the background image at 6742 and
	 * exposure time at 20602.
	 */
	public static final int FW_DATA_INTERNAL_OFFSET_CROSS_POINTS = FW_DATA_INTERNAL_OFFSET_OFFSET_VALUES + 16
			* DataConversion.shortLength;
	public static final int FW_DATA_INTERNAL_OFFSET_BG_IMAGE = FW_DATA_INTERNAL_OFFSET_CROSS_POINTS + 31 * 27
			* Point_.length();
	public static final int FW_DATA_INTERNAL_OFFSET_EXP_TIME = FW_DATA_INTERNAL_OFFSET_BG_IMAGE + 110 * 126
			* DataConversion.byteLength;
	public static final int FW_DATA_INTERNAL_OFFSET_MEAN_VALUE = FW_DATA_INTERNAL_OFFSET_EXP_TIME
			+ DataConversion.shortLength;
	public static final int FW_DATA_INTERNAL_OFFSET_BLEND_CURVE = FW_DATA_INTERNAL_OFFSET_MEAN_VALUE
			+ DataConversion.shortLength;
	/**
	 * Version 1 ends after the blend curve, at 20862 with the sizes above. Version 2 puts
	 * sharpness there and its checksum after the enhancement, at 20868. Version 3 puts gain at
	 * that spot and its checksum after it, at 20870.
	 */
	public static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM_V1 = FW_DATA_INTERNAL_OFFSET_BLEND_CURVE + 256
			* DataConversion.byteLength;
	public static final int FW_DATA_INTERNAL_OFFSET_SHARPNESS = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V1;
	public static final int FW_DATA_INTERNAL_OFFSET_LOWER_PART_ENHANCEMENT = FW_DATA_INTERNAL_OFFSET_SHARPNESS
			+ SHARPNESS.length();
	public static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM_V2 = FW_DATA_INTERNAL_OFFSET_LOWER_PART_ENHANCEMENT
			+ LOWER_PART_ENHANCEMENT.length();
	public static final int FW_DATA_INTERNAL_OFFSET_GAIN_VALUE = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V2;
	public static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM_V3 = FW_DATA_INTERNAL_OFFSET_GAIN_VALUE
			+ DataConversion.shortLength;
	public static final int FW_DATA_INTERNAL_OFFSET_CHECKSUM = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V3;

	/**
	 * SN must hold at least 16 bytes or the copy loop throws; only its first 16 are kept.
	 */
	public Fdu07FwData(ISensor device, byte[] SN) {
		m_device = device;
		m_deviceSN = new byte[16];
		for (int i = 0; i < 16; i++)
			m_deviceSN[i] = SN[i];
		setM_fwData(new FW_DATA());
	}

	/**
	 * The default label falls into case 1, so version 0 and versions above 3 get the version 1
	 * offset, and the initial value is always replaced.
	 */
	int GetOffsetChecksum(short fwVersion) {
		int checksumOffset = FW_DATA_INTERNAL_OFFSET_CHECKSUM;
		switch (fwVersion) {
		default:
		case 1:
			checksumOffset = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V1;
			break;
		case 2:
			checksumOffset = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V2;
			break;
		case 3:
			checksumOffset = FW_DATA_INTERNAL_OFFSET_CHECKSUM_V3;
			break;
		}
		return checksumOffset;
	}

	/**
	 * Passes the checksum array's bytes with the offset for this version and, on a zero status,
	 * converts the buffer back into checkSum[0], low byte first like the rest of the block.
	 */
	boolean ReadChecksum(short fwVersion, short[] checkSum) {
		byte[] buffer = DataConversion.toByta(checkSum);
		int offset = GetOffsetChecksum(fwVersion);

		boolean ret = false;
		if (m_device.WriteFWData(offset, buffer, buffer.length, false) == SGFDxErrorCode.SGFDX_ERROR_NONE) {
			ret = true;
			if (checkSum != null)
				checkSum[0] = DataConversion.toShort(new byte[] { buffer[1], buffer[0] });
		}
		return ret;
	}

	/**
	 * With retries set to 1 the do-while runs the read once; a larger count would repeat it while
	 * the CRC fails. Version 0 counts as CRC-valid, and a failed read leaves bCrc false.
	 */
	boolean Read(FW_DATA_INTERNAL fwdata, boolean[] bCrc) {
		boolean ret = false, bCrcVal = false;
		short[] checksumFromDevice = new short[1];
		int retries = 1;
		do {
			ret = Read(fwdata);
			if (true == ret) {
				// for v3 above contains checksum.
				if (fwdata.version < 3) {
					// Before version 3 the block has no checksum field, so it comes from a
					// separate device call at that version's checksum offset.
					ReadChecksum(fwdata.version, checksumFromDevice);
					fwdata.checksum = checksumFromDevice[0];
				}

				if (0 != fwdata.version) {
					// The CRC skips the leading version short and covers the data of this version,
					// up to its checksum.
					byte[] buffer = new byte[GetOffsetChecksum(fwdata.version) - DataConversion.shortLength];
					// For version 1 the buffer holds 20860 bytes, taken from m_buffer positions 2
					// to 20861.
					for (int i = 0; i < buffer.length; i++)
						buffer[i] = m_buffer[DataConversion.shortLength + i];

					if (crc16(buffer, buffer.length) == fwdata.checksum) {
						bCrcVal = true;
					} else {
						bCrcVal = false;
					}
					if (null != bCrc) {
						bCrc[0] = bCrcVal;
					}
				} else {
					bCrcVal = true;
				}
			}
		} while (--retries > 0 && !bCrcVal);

		if (bCrc != null)
			bCrc[0] = bCrcVal;
		return ret;
	}

	/**
	 * Reads the firmware data block from the device into m_buffer and parses it into fdi.
	 * @return true if the data was read from the device, else false.
	 */
	boolean Read(FW_DATA_INTERNAL fdi) {
		// The buffer is sized for the full version 3 layout, since the version is only known once
		// the first short is parsed; later fields are then skipped by version.
		int total = new FW_DATA_INTERNAL().length();
		m_buffer = new byte[total];
		if (m_device.WriteFWData(m_buffer, total, false) != SGFDxErrorCode.SGFDX_ERROR_NONE)
			return false;

		// Each multi-byte value has its bytes reversed before conversion, matching the
		// low-byte-first layout of the block.
		fdi.version = DataConversion.toShort(new byte[] { m_buffer[1], m_buffer[0] });
		int pt = DataConversion.shortLength;
		fdi.reserved = DataConversion.toInt(new byte[] { m_buffer[pt + 3], m_buffer[pt + 2], m_buffer[pt + 1],
				m_buffer[pt + 0] });

		pt += DataConversion.intLength;
		fdi.window.x = DataConversion.toShort(new byte[] { m_buffer[pt + 1], m_buffer[pt] });
		fdi.window.y = DataConversion.toShort(new byte[] { m_buffer[pt + 3], m_buffer[pt + 2] });
		fdi.window.width = DataConversion.toShort(new byte[] { m_buffer[pt + 5], m_buffer[pt + 4] });
		fdi.window.height = DataConversion.toShort(new byte[] { m_buffer[pt + 7], m_buffer[pt + 6] });

		pt += SENSOR_WINDOW.length();
		for (int i = 0; i < 16; i++) {
			fdi.offset_values[i] = DataConversion
					.toShort(new byte[] { m_buffer[pt + 1 + i * 2], m_buffer[pt + i * 2] });
		}

		pt += DataConversion.shortLength * fdi.offset_values.length;
		for (int i = 0; i < 31; i++) {
			for (int j = 0; j < 27; j++) {
				fdi.cross_points[i][j].x = DataConversion
						.toFloat(new byte[] { m_buffer[pt + 3], m_buffer[pt + 2], m_buffer[pt + 1], m_buffer[pt] });
				fdi.cross_points[i][j].y = DataConversion.toFloat(
						new byte[] { m_buffer[pt + 7], m_buffer[pt + 6], m_buffer[pt + 5], m_buffer[pt + 4] });
				// Each point takes two 4-byte floats, so the cursor moves 8 per point.
				pt += 8;
			}
		}

		for (int i = 0; i < 110; i++) {
			for (int j = 0; j < 126; j++) {
				fdi.background_image[i][j] = m_buffer[pt];
				pt++;
			}
		}

		fdi.exposure_time = DataConversion.toShort(new byte[] { m_buffer[pt + 1], m_buffer[pt] });
		pt += DataConversion.shortLength;
		fdi.mean_value_blend = DataConversion.toShort(new byte[] { m_buffer[pt + 1], m_buffer[pt] });

		pt += DataConversion.shortLength;
		for (int i = 0; i < 256; i++) {
			fdi.blend_curve[i] = m_buffer[pt];
			pt++;
		}

		// Version 1 stops after the blend curve; unparsed fields keep their constructor values of
		// zero.
		if (fdi.version >= 2) {
			fdi.sharpness.level = m_buffer[pt];
			fdi.sharpness.min = m_buffer[pt + 1];
			fdi.sharpness.max = m_buffer[pt + 2];
			pt += SHARPNESS.length();

			fdi.lower_part_enhancement.pos = DataConversion.toShort(new byte[] { m_buffer[pt + 1], m_buffer[pt] });
			fdi.lower_part_enhancement.level = m_buffer[pt + 2];
			pt += LOWER_PART_ENHANCEMENT.length();
		}

		// In version 3 the gain short sits at the version 2 checksum position, and the checksum
		// follows it.
		if (fdi.version >= 3) {
			fdi.gain_value = DataConversion.toShort(new byte[] { m_buffer[pt + 1], m_buffer[pt] });
			pt += DataConversion.shortLength;
		
			fdi.checksum = DataConversion.toShort(new byte[] { m_buffer[pt + 1], m_buffer[pt] });
			pt += DataConversion.shortLength;
		}

		return true;
	}

	/**
	 * Reads the firmware data from the device.
	 * @param fwdata
	 *            Transfers the data from device to fwdata.
	 * @param bCrc
	 *            Receives whether the checksum matched, if not null.
	 * @return true if the data was read from the device, else false.
	 */
	public boolean Read(FW_DATA fwdata, boolean[] bCrc) {
		boolean ret = false;
		FW_DATA_INTERNAL m_fw_data_internal = new FW_DATA_INTERNAL();

		ret = Read(m_fw_data_internal, bCrc);
		if (true == ret) {
			fwdata.version = m_fw_data_internal.version;
			fwdata.window.x = m_fw_data_internal.window.x;
			fwdata.window.y = m_fw_data_internal.window.y;
			fwdata.window.width = m_fw_data_internal.window.width;
			fwdata.window.height = m_fw_data_internal.window.height;

			for (int index = 0; index < 16; index++) {
				fwdata.offset_values[index] = m_fw_data_internal.offset_values[index];
			}
			for (int j = 0; j < 31; j++) {
				for (int k = 0; k < 27; k++) {
					fwdata.cross_points[j][k].x = m_fw_data_internal.cross_points[j][k].x;
					fwdata.cross_points[j][k].y = m_fw_data_internal.cross_points[j][k].y;
				}
			}

			// Rows are shared by reference with the internal object, which is created fresh per
			// call, so a later read does not change them.
			for (int i = 0; i < m_fw_data_internal.background_image.length; i++) {
				fwdata.background_image[i] = m_fw_data_internal.background_image[i];
			}
			fwdata.exposure_time = m_fw_data_internal.exposure_time;
			fwdata.mean_value_blend = m_fw_data_internal.mean_value_blend;

			for (int i = 0; i < m_fw_data_internal.blend_curve.length; i++) {
				fwdata.blend_curve[i] = m_fw_data_internal.blend_curve[i];
			}
			fwdata.checksum = m_fw_data_internal.checksum;


			if (m_fw_data_internal.version >= 3) {
				fwdata.sharpness.level = m_fw_data_internal.sharpness.level;
				fwdata.sharpness.min = m_fw_data_internal.sharpness.min;
				fwdata.sharpness.max = m_fw_data_internal.sharpness.max;
				fwdata.lower_part_enhancement.pos = m_fw_data_internal.lower_part_enhancement.pos;
				fwdata.lower_part_enhancement.level = m_fw_data_internal.lower_part_enhancement.level;
				fwdata.gain_value = m_fw_data_internal.gain_value;
			} else if (m_fw_data_internal.version >= 2) {
				fwdata.sharpness.level = m_fw_data_internal.sharpness.level;
				fwdata.sharpness.min = m_fw_data_internal.sharpness.min;
				fwdata.sharpness.max = m_fw_data_internal.sharpness.max;
				fwdata.lower_part_enhancement.pos = m_fw_data_internal.lower_part_enhancement.pos;
				fwdata.lower_part_enhancement.level = m_fw_data_internal.lower_part_enhancement.level;
				// Version 2 blocks have no gain field, so 8 is filled in.
				fwdata.gain_value = 8;
			} else {
				// Before version 2 the block has none of these fields, so fixed values stand in
				// for sharpness, enhancement and gain.
				fwdata.sharpness.level = 6;
				fwdata.sharpness.min = 10;
				fwdata.sharpness.max = 30;
				fwdata.lower_part_enhancement.pos = -0x38;
				fwdata.lower_part_enhancement.level = 5;
				fwdata.gain_value = 8;
			}

		}
		return ret;
	}

	/**
	 * Reads the firmware data from the device and stores it on success.
	 * @param bCrc
	 *            Receives whether the checksum matched, if not null.
	 * @return true if the data was read from the device, else false.
	 */
	boolean Read(boolean[] bCrc) {
		// m_fwData is replaced whenever the device read succeeds, even if the CRC did not match.
		FW_DATA fwData = new FW_DATA();

		boolean ret = Read(fwData, bCrc);
		if (true == ret)
			m_fwData = fwData;

		return ret;
	}

	/**
	 * Bitwise CRC-16 with polynomial 0x1021, most significant bit first and no final XOR. Each
	 * byte is masked to 0..255 and XORed into the high byte, and the casts back to short drop bits
	 * shifted past 16. Example: the single byte 0x01 from crc 0 reaches 0x8000 after seven shifts,
	 * and the eighth gives 0x1021.
	 */
	short crc16mp(short crc, byte[] addr, int num) {
		for (int i = 0; i < num; i++) {
			crc ^= (0xff & addr[i]) << 8;
			for (short j = 0; j < 8; j++)
				if ((crc & 0x8000) != 0)
					crc = (short) ((crc << 1) ^ 0x1021);
				else
					crc <<= 1;
		}
		return crc;
	}

	/**
	 * Copies the first num bytes, so num must not exceed addr.length, then runs the CRC from 0.
	 */
	short crc16(byte[] addr, int num) {
		byte[] addrCopy = new byte[num];

		for (int i = 0; i < num; i++) {
			addrCopy[i] = addr[i];
		}

		return crc16mp((short) 0, addrCopy, num);
	}

	public FW_DATA GetFwData() {
		return getM_fwData();
	}

	/**
	 * Returns the array itself: null before the first read and a new array after each read.
	 */
	public byte[] GetFwDataInternalBuffer() {
		return m_buffer;
	}

	public FW_DATA getM_fwData() {
		return m_fwData;
	}

	public void setM_fwData(FW_DATA m_fwData) {
		this.m_fwData = m_fwData;
	}

};
