package ValdaTor.Driver;

/**
 * Filled by ISensor.getDeviceInfo.
 */
public class DeviceInfoParam {
}
