package fenviria;

/*
 * Thin interface for communicating with a UCS20 through JNI calls.
 * Mostly writes commands to the device and reads back ASCII results.
 */
public class Main {

    /**
     * Entries follow the order of the last enumeration and can be null where parsing stopped
     * early, so every reader must check for null.
     */
    UCS20DeviceInfo[] all_devices = null; // List of UCS's attached globally
    UCS20DeviceInfo open_device = null; // The specific device that should be used

    static {
        // Runs when the class is first initialized, so every native method below can be used once
        // any Main exists.
        System.loadLibrary("UCS20InterfaceJNI");
    }

    public UCS20DeviceInfo getOpenDevice() {
        return open_device;
    }

    /*
    * !NOTE THIS FUNCTION CLEARS ALL_DEVICES AND REBUILDS IT!
    * Enumerates the attached devices from scratch; each entry is "path;serial", separated by ':'.
    */
    public String[] findUCS20() {
        String[] human_readable = null;
        String devices = findUCS20s();
        // An empty result from the native call still splits into one empty entry. That entry fails
        // the two-field check, so the arrays keep a single null slot.
        String[] split = devices.split(":");

        all_devices = new UCS20DeviceInfo[split.length];
        human_readable = new String[split.length];

        for (int i = 0; i < split.length; i++) {

            String[] device_info = split[i].split(";");
            if (device_info.length != 2) {
                // Stops at the first malformed entry. Every later slot in both arrays stays null,
                // even if later entries are well formed.
                break;
            }
            // A serial that is not a decimal integer throws NumberFormatException out of this
            // method.
            all_devices[i] = new UCS20DeviceInfo(device_info[0], Integer.parseInt(device_info[1]));
            human_readable[i] = "UCS20 " + device_info[1];
        }

        return human_readable;
    }

    /*
    Lists all attached UCS20 devices. Devices already known keep their entry; unknown
    paths get a new entry with a serial number queried from the device.
    */
    public String[] getAllUCS20s() {
        String[] human_readable = null;
        String s = updateUCS20List();   // list devices available for access
        String[] devices = s.split(":");    // get a list of the device paths

        if (all_devices == null) {  // if no devices known yet,
            // The paths just listed are not used here; findUCS20 enumerates again from scratch.
            human_readable = findUCS20();
        } else {
            UCS20DeviceInfo[] previous_devices = all_devices;
            all_devices = new UCS20DeviceInfo[devices.length];
            human_readable = new String[devices.length];   // allocate an array to hold them
            // The length check on the first entry skips the loop when the native list is empty,
            // leaving one null slot.
            for (int i = 0; i < devices.length && devices != null && devices[0].length() != 0; i++) {
                UCS20DeviceInfo u = isKnown(devices[i], previous_devices);
                if (u == null) {    // if the device is unknown,
                    int sn = getNewUCS20SN(devices[i]);
                    all_devices[i] = new UCS20DeviceInfo(devices[i], sn);   // add a new device for it
                } else { // if we knew it,
                    // Reusing the entry keeps its handle and serial, so no serial query is sent to
                    // a device already known.
                    all_devices[i] = u; // keep the known entry
                }
                human_readable[i] = "UCS20 " + all_devices[i].getSerialNumber();
            }
        }

        return human_readable;
    }

    /*
    Tests to see if device_path was already known by the system.

    After dropping the first four characters, the path is split on '#' and the second and
    third fragments are compared against each previously known device's path.
    Any failure while comparing counts as unknown.
    */
    protected UCS20DeviceInfo isKnown(String device_path, UCS20DeviceInfo[] devices) {
        try {
            // A path shorter than four characters throws here, which is caught and reported as
            // unknown.
            device_path = device_path.substring(4); // prune "usb#"

            String[] dp = device_path.split("#");
            for (UCS20DeviceInfo u : devices) {
                String path = u.getPath().substring(4); // prune the same prefix
                String[] cp = path.split("#");
                // Fragment zero is never compared. matches() treats the new path's fragments as
                // regular expressions. Fewer than three fragments, or a null entry in devices,
                // throws and ends the whole search as unknown.
                if (cp.length == dp.length && cp[1].matches(dp[1]) && cp[2].matches(dp[2])) {
                    return u;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    // Find the device before opening
    public boolean openUCS20Dev(String device) {
        int sn = 0;

        if (all_devices == null) { // can't open nothing!
            return false;
        }

        int space_index = device.indexOf(" ");
        // The label is "UCS20 <serial>" as built by the listing methods. Without a space, indexOf
        // gives -1 and the whole string is parsed. Non-numeric text throws NumberFormatException.
        sn = Integer.parseInt(device.substring(space_index + 1));

        for (int i = 0; i < all_devices.length; i++) {
            // Only the first entry with a matching serial is tried.
            if (all_devices[i] != null && sn == all_devices[i].getSerialNumber()) { // this is the device
                open_device = all_devices[i]; // now we actually have a device open
                int handle = openUCS20(open_device.getPath());
                // Only a positive handle counts as opened.
                if (handle > 0) {
                    open_device.setHandle(handle);
                    return true;
                } else {
                    open_device = null; // couldn't open
                    return false;
                }
            }
        }

        return false;
    }

    // Close only the open device
    public void closeUCS20Dev() {
        if (open_device != null) {
            closeUCS20(open_device.getHandle());
            open_device = null;
        }
    }

    /*
    * <issueQuery>
    * Send <string cmd> returned with <string ret_string>
    */
    public String issueQuery(String cmd) {
        String ret_string = null;

        if (open_device == null) { // can't write if no device
            return null; // no device returns null
        }

        // Four-character commands get '?' appended. Five-character ones must already end in '?'.
        // Other lengths are sent unchanged.
        if (cmd.length() == 5 && !cmd.endsWith("?")) { // a five-char command must be a query
            return null;
        }

        if (cmd.length() == 4) { // a short command needs a ?
            cmd = cmd + "?";
        }

        int handle = open_device.getHandle();

        if (writeMCA(handle, cmd) == true) {

            ret_string = readMCA(handle, 64);

        }

        return ret_string;
    }

    // Sends a command; succeeds if the reply starts with the command's first character
    public boolean issueCommand(String cmd) {
        if (open_device == null) { // can't write if no device
            return false; // no device returns false
        }

        if (cmd.length() < 4) { // command must be at least 4 char
            return false;
        }

        int handle = open_device.getHandle();

        if (writeMCA(handle, cmd) == true) {
            String s = readMCA(handle, 1);
            // The one-character reply must echo the command's first character.
            if (s.startsWith(cmd.substring(0, 1))) {
                return true;
            }
        }

        return false;
    }

    /*
    Reads the requested channel range from the MCA.

    * Return:
    * [#channels * 2] for each channel its 24-bit value followed by the fourth byte of its record
    */
    public long[] readChannels2(int starting_channel, int ending_channel) {
        long[] channels = null;
        // Counted before rounding, so the result covers only the channels requested.
        int channel_count = ending_channel - starting_channel + 1;
        int channel_index = 0;

        // Number of channels / 16 bins
        int mod_adjust = channel_count % 16;

        // Note - adjust for requesting 16 channel multiples, there will be left over data in the buffer even though fixed up later
        if (mod_adjust != 0) {
            // For example, 0..99 gives a count of 100 and a remainder of 4, so 0..111 is
            // requested. Only 400 bytes are read, leaving 48 in the buffer.
            ending_channel += 16 - mod_adjust; // need the read back count to equal a multiple of 16 channels - buffer
        }

        if (open_device == null) { // can't write if no device
            return null;
        }

        if (starting_channel < 0) {
            return null;
        }
        if (ending_channel < 0) {
            return null;
        }
        if (channel_count <= 0) {
            return null;
        }

        String cmd = "RDCH " + starting_channel + "," + ending_channel; // ie RDCH 0,256

        int handle = open_device.getHandle();
        if (writeMCA(handle, cmd) == true) { // make the write request
            // Allocated only after the write, so a failed write returns null.
            channels = new long[channel_count * 2];

            int size = channel_count * 4; // precisely as large as the bins requested
            byte[] read_return = readMCA_All_Channels(handle, size);


            for (int i = 0; i < size; i += 4) {
                // Each channel takes four bytes: a 24-bit value low byte first, then one extra
                // byte.
                long channel_value = decodeChannelData(read_return[i + 2], read_return[i + 1], read_return[i]);
                channels[channel_index] = channel_value;
                channels[channel_index + 1] = unsignedByteToInt(read_return[i + 3]);
                channel_index += 2;
            }
        }

        return channels;
    }


    protected long decodeChannelData(Byte h_byte, Byte m_byte, Byte l_byte) {
        long value = 0;

        // assemble a 24-bit unsigned value from three bytes
        value += unsignedByteToInt(l_byte);
        // For example, low 0x34, middle 0x12 and high 0x01 give 0x011234, which is 70196. The
        // maximum is 16777215.
        value += unsignedByteToInt(m_byte) << 8;
        value += unsignedByteToInt(h_byte) << 16;

        return value;
    }

    protected int unsignedByteToInt(byte b) {
        // Masking removes sign extension, so byte -1 becomes 255.
        return b & 0xFF;
    }


    /*
    Is the MCA still connected?
    Asks the native layer using the open device's handle and serial number.
    */
    public boolean isConnected() {
        if (open_device == null) {
            return false;
        }
        int handle = open_device.getHandle();
        int serial = open_device.getSerialNumber();
        return isMCAConnected(handle, serial);
    }

    public int getProcessID() {
        return getPID();
    }

    // Calls OS specific hook to see if process is active
    public static boolean isProcessActive(int pid) {
        return isPIDActive(pid);
    }

    public static void main(String[] args) {
        new Main();
    }

    // JNI prototypes
    private native String findUCS20s();

    private native int openUCS20(String devicePath);

    private native void closeUCS20(int handle);

    private native boolean writeMCA(int handle, String command);

    private native String readMCA(int handle, int length);

    private native byte[] readMCA_Channels(int handle, int size);

    private native byte[] readMCA_All_Channels(int handle, int size);

    private native boolean isMCAConnected(int handle, int serialNumber);

    private native int getPID();

    private static native boolean isPIDActive(int pid);

    private static native String updateUCS20List();

    private static native int getNewUCS20SN(String path);
}
