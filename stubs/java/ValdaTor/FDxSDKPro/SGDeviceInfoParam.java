/*
 * Stand-in for the vendor SDK's device information (see JSGFPLib).
 */
package ValdaTor.FDxSDKPro;

public class SGDeviceInfoParam {
    public int imageWidth;
    public int imageHeight;
    public int imageDPI;
}
