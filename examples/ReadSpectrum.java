/*
 * Runs one session whose calls must come in order: the listing comes first because the open takes
 * a label from it, and each later command, query and read goes to the opened device until the
 * close at the end.
 */
import fenviria.Main;
import java.util.Arrays;

// Lists the attached UCS20s, opens the first, sets and queries its gain and reads channels 0 to 15
public class ReadSpectrum {

    public static void main(String[] args) {
        Main mca = new Main();
        String[] labels = mca.findUCS20();
        System.out.println("attached: " + Arrays.toString(labels));
        // A listing with nothing attached still returns one slot holding null, so this test on
        // index 0 also covers the case where no device is found.
        if (labels[0] == null || !mca.openUCS20Dev(labels[0])) {
            System.out.println("no UCS20 device could be opened");
            return;
        }
        System.out.println("opened " + labels[0]);
        System.out.println("GAIN 12 accepted: " + mca.issueCommand("GAIN 12"));
        System.out.println("GAIN? answers: " + mca.issueQuery("GAIN"));
        long[] channels = mca.readChannels2(0, 15);
        // readChannels2 returns two values per channel, the low 24 bits and then bits 24 to 31, so
        // the loop steps by 2 and prints only the low part of each channel.
        for (int i = 0; i < channels.length; i += 2) {
            System.out.println("channel " + i / 2 + ": " + channels[i]);
        }
        System.out.println("connected: " + mca.isConnected());
        mca.closeUCS20Dev();
    }
}
