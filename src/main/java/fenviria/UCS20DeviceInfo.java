/*
 * Record for one device: path and serial number are set at construction, while the handle stays -1
 * until the device is opened.
 */
package fenviria;

public class UCS20DeviceInfo {

    protected String path = null;
    protected int handle = 0;
    protected int product_id = 0;
    protected int serial_number = 0;

    public UCS20DeviceInfo(String devicePath, int serialNumber) {
        path = devicePath;
        serial_number = serialNumber;
        product_id = 30; // fixed product ID
        handle = -1; // not connected
    }

    public String getPath() {
        return path;
    }

    public int getSerialNumber() {
        return serial_number;
    }

    /**
     * Main calls this only with a positive handle from the native open.
     */
    public void setHandle(int newHandle) {
        handle = newHandle;
    }

    public int getHandle() {
        return handle;
    }

}
