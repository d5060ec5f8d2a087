/*
 * Stand-in for the vendor SDK's callback of a finger placed on the sensor (see JSGFPLib).
 */
package ValdaTor.FDxSDKPro;

public interface SGFingerPresentEvent {
    void SGFingerPresentCallback();
}
