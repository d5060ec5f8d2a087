package ValdaTor.Driver;

/**
 * Device error codes of the FDU05 capture path; 0 is success.
 */
public class SGErrorDev {
    public static final long SGFDX_ERROR_NONE = 0L;
}
