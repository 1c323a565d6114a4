/*
 * Checks Main's listing, opening, connection, command, query and channel reads against a device
 * file named by the UCS20_DEVICES environment variable. Each test rewrites that file through
 * attach and then calls Main. A file line holds a device path, then optionally its serial, then
 * counts read as channels 0, 1 and so on. JUnit builds a new instance per test, so each test
 * starts with a fresh Main and no open device.
 */
package fenviria;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.Test;

// Each test writes the device list that the stand-in library (stubs/) reads at each call
public class MainTest {

    static final String PATH_A = "usb#vid_1a2b&pid_0030#1001#mca";
    static final String PATH_B = "usb#vid_1a2b&pid_0030#1002#mca";

    Main mca = new Main();

    static void attach(String... lines) throws Exception {
        // Replaces the whole file with one line per device, so calling attach with no lines means
        // nothing is attached.
        Files.write(Paths.get(System.getenv("UCS20_DEVICES")), Arrays.asList(lines));
    }

    // Lists the devices and opens serial 1001
    void open(String... lines) throws Exception {
        attach(lines);
        mca.findUCS20();
        // An open succeeds only for a label from an earlier listing, so findUCS20 has to run
        // first.
        assertTrue(mca.openUCS20Dev("UCS20 1001"));
    }

    @Test
    public void mainLoadsTheLibrary() {
        Main.main(new String[0]);
    }

    @Test
    public void findListsLabelsInOrder() throws Exception {
        // Labels follow the order of the file lines, not the order of the serials, and counts
        // after the serial do not change the label.
        attach(PATH_B + " 1002", PATH_A + " 1001 5");
        assertArrayEquals(new String[] {"UCS20 1002", "UCS20 1001"}, mca.findUCS20());
    }

    @Test
    public void findStopsAtEntryWithoutSerialAndLeavesOneNullSlotWhenNothingAttached() throws Exception {
        attach(PATH_A + " 1001", "usb#vid_1a2b&pid_0030#1003#mca", PATH_B + " 1002");
        // Listing stops at the first line with no serial, but the array keeps one slot per line
        // and leaves the rest null.
        assertArrayEquals(new String[] {"UCS20 1001", null, null}, mca.findUCS20());
        attach();
        assertArrayEquals(new String[] {null}, mca.findUCS20());
    }

    @Test
    public void refreshKeepsKnownEntriesAndAsksNewPathsForTheirSerial() throws Exception {
        attach(PATH_A + " 1001");
        assertArrayEquals(new String[] {"UCS20 1001"}, mca.getAllUCS20s());
        // PATH_A keeps its first label, UCS20 1001, even though its line now says 1005, because a
        // known path keeps its entry. Only the new PATH_B gets its label from the serial on its
        // line.
        attach(PATH_B + " 1002", PATH_A + " 1005");
        assertArrayEquals(new String[] {"UCS20 1002", "UCS20 1001"}, mca.getAllUCS20s());
        attach();
        assertArrayEquals(new String[] {null}, mca.getAllUCS20s());
    }

    @Test
    public void openAndCloseByLabel() throws Exception {
        open(PATH_A + " 1001");
        assertTrue(mca.getOpenDevice().getHandle() > 0);
        mca.closeUCS20Dev();
        assertNull(mca.getOpenDevice());
    }

    @Test
    public void openFailsBeforeListingForUnknownSerialAndForUnpluggedDevice() throws Exception {
        attach(PATH_A + " 1001");
        // Fails because no listing exists yet.
        assertFalse(mca.openUCS20Dev("UCS20 1001"));
        mca.findUCS20();
        assertFalse(mca.openUCS20Dev("UCS20 1002"));
        attach();
        // A label that was listed before no longer opens once its line is gone from the file.
        assertFalse(mca.openUCS20Dev("UCS20 1001"));
        assertNull(mca.getOpenDevice());
    }

    @Test
    public void connectedWhileListed() throws Exception {
        open(PATH_A + " 1001");
        assertTrue(mca.isConnected());
        // isConnected looks at the current file, so removing PATH_A makes the open device count as
        // disconnected.
        attach(PATH_B + " 1002");
        assertFalse(mca.isConnected());
        mca.closeUCS20Dev();
        assertFalse(mca.isConnected());
    }

    @Test
    public void processChecks() throws Exception {
        int pid = mca.getProcessID();
        assertEquals(ProcessHandle.current().pid(), pid);
        assertTrue(Main.isProcessActive(pid));
        // A process that has exited gives a pid that isProcessActive reports as inactive.
        Process ended = new ProcessBuilder("true").start();
        ended.waitFor();
        assertFalse(Main.isProcessActive((int) ended.pid()));
    }

    @Test
    public void commandNeedsFourCharactersAndAnOpenDevice() throws Exception {
        open(PATH_A + " 1001");
        assertTrue(mca.issueCommand("GAIN 12"));
        assertFalse(mca.issueCommand("GAI"));
        mca.closeUCS20Dev();
        assertFalse(mca.issueCommand("GAIN 12"));
    }

    @Test
    public void queryIsSentWithQuestionMark() throws Exception {
        open(PATH_A + " 1001");
        mca.issueCommand("GAIN 12");
        // issueQuery adds the question mark itself, and the reply is the value set by the earlier
        // GAIN 12.
        assertEquals("12", mca.issueQuery("GAIN"));
        assertNull(mca.issueQuery("GAINX"));
        mca.closeUCS20Dev();
        assertNull(mca.issueQuery("GAIN"));
    }

    @Test
    public void readChannelsDecodesCountsAndLeavesNothingForTheNextReply() throws Exception {
        // The counts after the serial are read as channel 0 (7), channels 1 to 3, and channel 4
        // (9).
        open(PATH_A + " 1001 7 16777215 16777221 70196 9");
        mca.issueCommand("GAIN 12");
        // 16777221 is 2^24 + 5: its low 24 bits, then bits 24 to 31
        assertArrayEquals(new long[] {16777215, 0, 5, 1, 70196, 0}, mca.readChannels2(1, 3));
        // This query still gets its own reply, which shows that the read took no more than its own
        // data.
        assertEquals("12", mca.issueQuery("GAIN"));
    }

    @Test
    public void readChannelsRejectsEndBeforeStartNegativeStartAndNoDevice() throws Exception {
        open(PATH_A + " 1001 7");
        // Each rejected case returns null, not an empty array.
        assertNull(mca.readChannels2(3, 1));
        assertNull(mca.readChannels2(-1, 3));
        mca.closeUCS20Dev();
        assertNull(mca.readChannels2(0, 3));
    }
}
