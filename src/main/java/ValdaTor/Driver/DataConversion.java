/*
 * Converts between primitive values and big-endian byte arrays, and rebuilds a Java object from
 * serialized bytes. The length constants give the byte sizes that the firmware parser uses to step
 * through its buffer.
 */
package ValdaTor.Driver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class DataConversion {
    public static int byteLength = 1;
    public static int floatLength = 4;
    public static int intLength = 4;
    public static int longLength = 8;
    public static int shortLength = 2;

    /**
     * Puts the high byte first, so 258 becomes {1, 2}.
     */
    public static byte[] toByta(short i) {
        byte[] buffer = new byte[2];
        buffer[0] = (byte) ((i >> 8) & 255);
        buffer[1] = (byte) ((i >> 0) & 255);
        return buffer;
    }

    public static byte[] toByta(short[] datas) {
        if (datas == null) {
            return null;
        }
        byte[] buffer = new byte[(datas.length * shortLength)];
        for (int i = 0; i < datas.length; i++) {
            System.arraycopy(toByta(datas[i]), 0, buffer, i * shortLength, shortLength);
        }
        return buffer;
    }

    /**
     * Any null or wrong-length input yields 0, so a real zero and a rejected buffer look the same
     * to the caller.
     */
    public static short toShort(byte[] buffer) {
        if (buffer == null || buffer.length != shortLength) {
            return 0;
        }
        return (short) (((buffer[0] & 255) << 8) | (buffer[1] & 255));
    }

    public static int toInt(byte[] buffer) {
        if (buffer == null || buffer.length != intLength) {
            return 0;
        }
        return ((((buffer[0] & 255) << 24) | ((buffer[1] & 255) << 16)) | ((buffer[2] & 255) << 8)) | (buffer[3] & 255);
    }

    /**
     * Checks the 4-byte length itself, then reads the big-endian int bits as an IEEE float.
     */
    public static float toFloat(byte[] buffer) {
        if (buffer == null || buffer.length != intLength) {
            return 0.0f;
        }
        return Float.intBitsToFloat(toInt(buffer));
    }

    /**
     * Reads exactly one serialized object from the array; the I/O and class-lookup exceptions
     * propagate to the caller.
     */
    public static Object getObject(byte[] buffer) throws IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(buffer);
        ObjectInputStream is = new ObjectInputStream(in);
        Object ret = is.readObject();
        is.close();
        in.close();
        return ret;
    }
}
