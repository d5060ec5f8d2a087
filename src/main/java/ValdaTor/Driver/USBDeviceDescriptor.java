/*
 * Holds a standard USB device descriptor field by field in descriptor order, with byte fields as
 * byte and two-byte fields as short.
 */
package ValdaTor.Driver;

/**
 * The 18-byte USB device descriptor, as ISensor.getDeviceDescriptor fills it.
 */
public class USBDeviceDescriptor {
    public byte bLength;
    public byte bDescriptorType;
    public short bcdUSB;
    public byte bDeviceClass;
    public byte bDeviceSubClass;
    public byte bDeviceProtocol;
    public byte bMaxPacketSize0;
    /**
     * Java shorts are signed, so IDs above 0x7FFF read as negative; mask with 0xFFFF before
     * comparing.
     */
    public short idVendor;
    public short idProduct;
    public short bcdDevice;
    public byte iManufacturer;
    public byte iProduct;
    public byte iSerialNumber;
    public byte bNumConfigurations;
}
