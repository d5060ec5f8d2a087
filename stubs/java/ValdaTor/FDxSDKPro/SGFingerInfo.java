/*
 * Stand-in for the vendor SDK's finger information, handed to CreateTemplate (see JSGFPLib).
 */
package ValdaTor.FDxSDKPro;

public class SGFingerInfo {
}
