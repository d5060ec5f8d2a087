package ValdaTor.Driver;

/**
 * Error codes of the sensor driver; 0 is success.
 */
public class SGFDxErrorCode {
    /**
     * A long, matching the long results that ISensor methods return.
     */
    public static final long SGFDX_ERROR_NONE = 0L;
}
