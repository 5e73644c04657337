/*
 * Starts the QuasaLin_2 MIDlet once in headless MicroEmulator, with a pipe in place of System.in
 * so console lines act as tag touches and reader signals, then drives it by pressing commands on
 * its screens. All tests share one MIDlet and its TextBox log and run in name order, so each
 * relies on the state the previous one left: tag alpha opened, a message written, tag beta
 * replacing it, the connection closed, then Exit. Helpers poll for up to five seconds for a screen
 * or log text, since console lines reach the MIDlet from another thread.
 */
package QuasaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs QuasaLin_2 in MicroEmulator, once for all tests, in the order of their names. Tags and
 * readers are touched through the console lines the stand-in reader reads.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuasaLin_2Test {
    private static PrintStream console;
    private static TextBox textBox;

    @BeforeClass
    public static void start() throws Exception {
        PipedInputStream in = new PipedInputStream();
        // Autoflush makes each println reach the pipe at once, so the console reader sees the line
        // without the test flushing.
        console = new PrintStream(new PipedOutputStream(in), true);
        // Must precede starting the MIDlet, so the console reader it starts reads this pipe rather
        // than the real console.
        System.setIn(in);
        Headless.main(new String[] {"QuasaLin.QuasaLin_2"});
        textBox = (TextBox) current(TextBox.class);
    }

    @Test
    public void test1StartShowsTextBoxWithCommands() {
        assertEquals("Start...\n", textBox.getString());
        // Exactly four commands, so an extra or missing one fails here, not only a wrong label.
        assertEquals(4, display().getCurrentUI().getCommandsUI().size());
        String[] labels = {"Exit", "Read NDEF msg", "Write NDEF msg", "Close connection"};
        for (int i=0; i<labels.length; i++) {
            assertNotNull(labels[i], command(labels[i]));
        }
    }

    @Test
    public void test2TagIsDetectedAndOpenedEmpty() {
        console.println("tag alpha");
        waitForLog("Detect NDEF tag(URL = ndef:alpha)...\nOpen connection...\n");
        press("Read NDEF msg");
        waitForLog("Open connection...\nRead NDEF message...\nRead no message(empty tag)\nRead NDEF message done\n");
    }

    @Test
    public void test3ExternalReaderIsDetected() {
        console.println("reader 2");
        waitForLog("Detect External Reader(slot = 2)...\n");
    }

    @Test
    public void test4WrittenMessageIsReadBack() {
        // Index 2 is the third list entry, which the log below expects to be the four-record
        // message.
        select(2);
        waitForLog("Write '4 records message' ...\nWrite NDEF message done\n");
        press("Read NDEF msg");
        waitForLog("Read NDEF message...\n"
                + "[0] format = 3, name = http://host1.com\n"
                + "[1] format = 3, name = http://host2.com\n"
                + "[2] format = 2, name = text/plain\n"
                + "[3] format = 1, name = urn:nfc:wkt:A\n"
                + "Read NDEF message done\n");
    }

    @Test
    public void test5NewTagReplacesOpenConnection() {
        console.println("tag beta");
        waitForLog("Detect NDEF tag(URL = ndef:beta)...\nOpen connection...\n");
        press("Read NDEF msg");
        // Only the tail is compared, so the earlier detect and open lines are checked by the wait
        // above.
        waitForLog("Read no message(empty tag)\nRead NDEF message done\n");
    }

    @Test
    public void test6CloseConnection() {
        press("Close connection");
        waitForLog("Close connection...\n");
        press("Read NDEF msg");
        // With the connection closed, reading shows an Alert instead of a log line; current fails
        // the test if none appears.
        current(Alert.class);
    }

    @Test
    public void test7CommandsWithoutConnectionAlert() {
        for (int i=0; i<2; i++) {
            // Capturing the log first makes the later wait prove exactly one line was added,
            // because the compared suffix is then the whole log.
            String before = ((TextBox) current(TextBox.class)).getString();
            if (i == 0) {
                press("Close connection");
            } else {
                select(0);
            }
            Alert alert = (Alert) current(Alert.class);
            assertEquals("Connection is \nnot opened or \nalready closed!!!", alert.getString());
            waitForLog(before + "Occur IOException\n");
        }
    }

    @Test
    public void test8ExitDestroysMIDlet() {
        // Waits until the Alert from the previous test gives way to the text box before capturing
        // the MIDlet.
        current(TextBox.class);
        MIDlet midlet = MIDletBridge.getMIDletAccess().midlet;
        press("Exit");
        // A destroyed MIDlet has no context left in the bridge, so null proves Exit finished it.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits, with a bound, until the MIDlet shows a screen of the given type, and returns it. */
    private static Displayable current(Class type) {
        // Five seconds at 20 ms per poll is about 250 checks before giving up.
        long end = System.currentTimeMillis() + 5000;
        while (!type.isInstance(display().getCurrent()) && System.currentTimeMillis() < end) {
            sleep();
        }
        // Reached after the deadline as well, so a screen that never appears fails here.
        assertTrue(type.isInstance(display().getCurrent()));
        return display().getCurrent();
    }

    /** The command with the given label on the current screen, or null. */
    private static Command command(String label) {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i=0; i<commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        return null;
    }

    /** Presses the text box's command with the given label, as its soft key does. */
    private static void press(String label) {
        Displayable screen = current(TextBox.class);
        Command command = command(label);
        assertNotNull("no command " + label, command);
        display().commandAction(command, screen);
    }

    /** Writes the message at the given list index, as Write NDEF msg and a pick from the list do. */
    private static void select(int index) {
        press("Write NDEF msg");
        List list = (List) current(List.class);
        list.setSelectedIndex(index, true);
        // Sends the list's select command, as picking an item does, after marking the index
        // selected.
        display().commandAction(List.SELECT_COMMAND, list);
    }

    private static void waitForLog(String text) {
        long end = System.currentTimeMillis() + 5000;
        while (!textBox.getString().endsWith(text) && System.currentTimeMillis() < end) {
            sleep();
        }
        String log = textBox.getString();
        // Math.max keeps the index at zero when the log is shorter than the text, e.g. log "ab"
        // and text "xyz" compare "ab" with "xyz", so the failure shows the whole log.
        assertEquals(text, log.substring(Math.max(0, log.length() - text.length())));
    }

    private static void sleep() {
        try {
            // An interrupt is ignored; the caller's deadline still ends the wait.
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
    }
}
