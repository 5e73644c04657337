/*
 * Listens for NDEF tags and external readers, builds five fixed NDEF messages, and lets the user
 * read, write or close a connection to the most recently detected tag from a text-box log screen.
 * Tag detection and the read, write and close commands each start a CommandThread, which does the
 * connection work off the UI callback and reports progress by appending to the shared text box.
 * Every thread shares the single ndefTagConnection field: opening replaces any earlier connection,
 * and read, write and close need it to be non-null, otherwise an alert is shown. startApp creates
 * display, textBox and ndefMessageList, which the later handlers use.
 */
package QuasaLin;

import java.io.IOException;

import javax.microedition.contactless.ContactlessException;
import javax.microedition.contactless.DiscoveryManager;
import javax.microedition.contactless.TargetListener;
import javax.microedition.contactless.TargetProperties;
import javax.microedition.contactless.TargetType;
import javax.microedition.contactless.TransactionListener;
import javax.microedition.contactless.ndef.NDEFMessage;
import javax.microedition.contactless.ndef.NDEFRecord;
import javax.microedition.contactless.ndef.NDEFRecordType;
import javax.microedition.contactless.ndef.NDEFTagConnection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Simple NDEF demo. Detects NDEF tags, opens a connection to them and
 * reads or writes NDEF messages.
 * This demo tests the NDEFTagConnection, NDEFMessage, NDEFRecordType, NDEFRecord.
 */
public class QuasaLin_2 extends MIDlet implements CommandListener, TargetListener, TransactionListener {
    /**
     * Capacity requested for the TextBox; insertString trims against getMaxSize, which the
     * implementation may set lower than this.
     */
    private final int MAX_NUM_OF_CHARACTER = 10000;

    /**
     * Record IDs used by createNDEFMessage; index 6 is the ID of the last record of message 2 and
     * of the only record in messages 3 and 4.
     */
    private static String[] id = {"urn:lge:test001",
                                 "urn:lge:test02",
                                 "urn:lge:test3",
                                 "urn:lge004",
                                 "urn:lge05",
                                 "urn:lge6",
                                 "urn:lge"};
    /**
     * Record payloads; index 2 is used in both the 3-record and the 4-record message.
     */
    private static String[] payload = {"1234567890",
                                      "12345678901234567890",
                                      "123456789012345",
                                      "1234567890123456",
                                      "12345678901234567",
                                      "123456789012345678"};
    private Command exitCmd = new Command ("Exit", Command.EXIT, 1);
    private Command readCmd = new Command ("Read NDEF msg", Command.ITEM, 2);
    private Command writeCmd = new Command ("Write NDEF msg", Command.ITEM, 3);
    private Command closeCmd = new Command ("Close connection", Command.ITEM, 4);
    /**
     * Never added to a screen; it only tags the CommandThread started from targetDetected, the one
     * case that carries a URL.
     */
    private Command openCmd = new Command("Open connection", Command.ITEM, 5);
    private Display display;
    private TextBox textBox;

    /**
     * Its selected index is used directly in both ndefMessageStrings and ndefMessages, so the two
     * arrays must keep the same length and order.
     */
    private List ndefMessageList;
    private DiscoveryManager dm;
    /**
     * Shared by every CommandThread; null means no connection is open.
     */
    private NDEFTagConnection ndefTagConnection = null;
    /**
     * Holds a listener registration failure until startApp can show it.
     */
    private Exception registerException = null;

    // NDEF Message
    private NDEFRecordType textPlainRecordType;
    private NDEFRecordType myHostRecordType;
    private NDEFRecordType host1RecordType;
    private NDEFRecordType host2RecordType;
    private NDEFRecordType aRecordType;
    /**
     * Label i describes ndefMessages[i] as filled by createNDEFMessage.
     */
    private static final String[] ndefMessageStrings = {"Empty message",
                                                       "3 records message",
                                                       "4 records message",
                                                       "My host message", 
                                                       "Textplain message"};
    private NDEFMessage[] ndefMessages;

    /**
     * The record types are created here because createNDEFMessage, called from startApp, reads
     * them.
     */
    public QuasaLin_2() {
        textPlainRecordType = new NDEFRecordType(NDEFRecordType.MIME, "text/plain");
        myHostRecordType = new NDEFRecordType(NDEFRecordType.URI, "http://myhost.com");
        host1RecordType = new NDEFRecordType(NDEFRecordType.URI, "http://host1.com");
        host2RecordType = new NDEFRecordType(NDEFRecordType.URI, "http://host2.com");
        aRecordType = new NDEFRecordType(NDEFRecordType.NFC_FORUM_RTD, "urn:nfc:wkt:A");

        // Register the listeners
        dm = DiscoveryManager.getInstance();
        // Registering for NDEF_TAG makes targetDetected receive tag events; the transaction
        // listener delivers externalReaderDetected.
        try {
            dm.addTargetListener(this, TargetType.NDEF_TAG);
            dm.addTransactionListener(this);
        } catch (Exception e) {
            // This runs before startApp sets display and textBox, so startApp shows the alert.
            registerException = e;
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    protected void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        createNDEFMessage();
        textBox = new TextBox("LG NDEF Demo", "Start...\n", MAX_NUM_OF_CHARACTER, TextField.UNEDITABLE);
        textBox.addCommand(exitCmd);
        textBox.addCommand(readCmd);
        textBox.addCommand(writeCmd);
        textBox.addCommand(closeCmd);
        textBox.setCommandListener(this);
        // An IMPLICIT list sends List.SELECT_COMMAND to commandAction when an item is chosen,
        // which starts the write.
        ndefMessageList = new List("Select NDEF Message", List.IMPLICIT, ndefMessageStrings, null);
        ndefMessageList.addCommand(exitCmd);
        ndefMessageList.setCommandListener(this);
        display.setCurrent(textBox);
        // The alert is raised only after textBox and display exist, since popupAlert logs to the
        // text box and shows the alert on the display.
        if (registerException != null) {
            popupAlert(registerException, registerException.getMessage());
        }
    }

    /**
     * Write first shows the message list; the write itself runs when an item is selected. Read,
     * select and close switch back to the log and do their work on a new thread.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCmd) {
            destroyApp(false);
            notifyDestroyed();
        } else if (command == writeCmd) {
            display.setCurrent(ndefMessageList);
        } else if (command == readCmd || command == List.SELECT_COMMAND || command == closeCmd) {
            display.setCurrent(textBox);
            // This constructor rejects null and openCmd, so only read, select and close arrive
            // here.
            new CommandThread(command).start();
        }
    }

    /**
     * Each reported target that is an NDEF tag with a URL starts its own open thread, and each
     * open replaces whatever connection is held.
     */
    public void targetDetected(TargetProperties[] targetProperties) {
        for (int i=0; i<targetProperties.length; i++) {
            if (targetProperties[i].hasTargetType(TargetType.NDEF_TAG)) {
                String url = targetProperties[i].getUrl();
                if (url != null) {
                    // Passing true replaces the whole log, so each detection starts a fresh log.
                    insertString("Detect NDEF tag(URL = " + url + ")...\n", true);
                    new CommandThread(openCmd, url).start();
                }
            }
        }
    }

    public void externalReaderDetected(byte slot) {
        // Also replaces the whole log; nothing else is done with the slot.
        insertString("Detect External Reader(slot = " + slot + ")...\n", true);
    }

    /**
     * Message i matches label i. For example, message 1 gets two text/plain records, with IDs
     * id[0] and id[1] and payloads of 10 and 20 digits, then one myhost URI record with a 15-digit
     * payload.
     */
    private void createNDEFMessage() {
        ndefMessages = new NDEFMessage[ndefMessageStrings.length];
        for (int i=0; i<ndefMessages.length; i++) {
            ndefMessages[i] = new NDEFMessage();
        }

        // empty message
        NDEFRecord record = new NDEFRecord(new NDEFRecordType(NDEFRecordType.EMPTY, null), null, null);
        // Message 0 holds one EMPTY record with no ID and no payload.
        ndefMessages[0].appendRecord(record);


        // 3 records message
        record = new NDEFRecord(textPlainRecordType, stringToByteArray(id[0]), stringToByteArray(payload[0]));
        ndefMessages[1].appendRecord(record);

        record = new NDEFRecord(textPlainRecordType, stringToByteArray(id[1]), stringToByteArray(payload[1]));
        ndefMessages[1].appendRecord(record);

        record = new NDEFRecord(myHostRecordType, stringToByteArray(id[2]), stringToByteArray(payload[2]));
        ndefMessages[1].appendRecord(record);


        // 4 records message
        record = new NDEFRecord(host1RecordType, stringToByteArray(id[3]), stringToByteArray(payload[2]));
        ndefMessages[2].appendRecord(record);

        record = new NDEFRecord(host2RecordType, stringToByteArray(id[4]), stringToByteArray(payload[3]));
        ndefMessages[2].appendRecord(record);

        record = new NDEFRecord(textPlainRecordType, stringToByteArray(id[5]), stringToByteArray(payload[4]));
        ndefMessages[2].appendRecord(record);

        record = new NDEFRecord(aRecordType, stringToByteArray(id[6]), stringToByteArray(payload[5]));
        ndefMessages[2].appendRecord(record);


        // My host message
        record = new NDEFRecord(myHostRecordType, stringToByteArray(id[6]), null);
        // Messages 3 and 4 each hold one record with an ID but a null payload.
        ndefMessages[3].appendRecord(record);


        // Textplain message
        record = new NDEFRecord(textPlainRecordType, stringToByteArray(id[6]), null);
        ndefMessages[4].appendRecord(record);
    }

    // Keeps only the low byte of each char, so it is only suitable for single-byte text.
    private static byte[] stringToByteArray(String str) {
        char[] cArray = str.toCharArray();
        byte[] bArray = new byte[cArray.length];
        for (int i=0; i<bArray.length; i++) {
            bArray[i] = (byte) cArray[i];
        }
        return bArray;
    }

    /**
     * With replace false the message is appended at the current end of the text; the text box
     * holds at most MAX_NUM_OF_CHARACTER characters, so the oldest text is dropped to make room.
     */
    private void insertString(String msg, boolean replace) {
        if (replace) {
            textBox.setString(msg);
        } else {
            // Example: size 9990, a 25-character message and max 10000 give overflow 15, so the
            // first 15 characters are deleted and the insert fills the box to exactly 10000.
            int overflow = textBox.size() + msg.length() - textBox.getMaxSize();
            if (overflow > 0) {
                textBox.delete(0, overflow);
            }
            textBox.insert(msg, textBox.size());
        }
    }
    
    /**
     * The alert shows the caller's text when it is non-empty, and otherwise the exception text;
     * the log always gets the exception text.
     */
    private void popupAlert(Exception e, String message) {
        Alert alert = new Alert("Alert");
        alert.setType(AlertType.ERROR);
        alert.setTimeout(2000);
        String msg = e.getMessage();
        if (msg == null) msg = "uknown exception";
        if (message != null && !message.equals("")) {
            alert.setString(message);
        } else {
            alert.setString(msg);
        }
        insertString("Occur " + msg + "\n", false);
        // Setting an Alert as current shows it for 2000 ms, after which the previously current
        // screen returns.
        display.setCurrent(alert);
    }

    /**
     * Runs a command against the tag connection outside the UI thread.
     */
    class CommandThread extends Thread {
        /**
         * cmd selects the branch in run; url is set only for openCmd.
         */
        Command cmd;
        String url;

        CommandThread(Command cmd) {
            if (cmd == null || cmd == openCmd) {
                throw new IllegalArgumentException("");
            }
            this.cmd = cmd;
            this.url = null;
        }

        /**
         * Together with the other constructor, this enforces that a URL is present exactly when
         * the command is openCmd.
         */
        CommandThread(Command cmd, String url) {
            if (cmd == null || cmd != openCmd || url == null) {
                throw new IllegalArgumentException("");
            }
            this.cmd = cmd;
            this.url = url;
        }

        public void run() {
            try {
                if (cmd == openCmd) {
                    // An existing connection is closed and dropped before the new open, with close
                    // errors ignored, so a newly detected tag always replaces the old one.
                    if (ndefTagConnection != null) {
                        try {
                            ndefTagConnection.close();
                        } catch (Throwable t) {
                        }
                        ndefTagConnection = null;
                    }
                    insertString("Open connection...\n", false);
                    // Connector.open blocks until the tag is reached; if it fails, the field stays
                    // null from the step above.
                    ndefTagConnection = (NDEFTagConnection)Connector.open(url);
                } else if (cmd == readCmd) {
                    if (ndefTagConnection == null) {
                        throw new IOException("IOException");
                    }
                    insertString("Read NDEF message...\n", false);
                    NDEFMessage message = ndefTagConnection.readNDEF();
                    // A null result and a message with zero records are both reported as an empty
                    // tag.
                    if (message != null && message.getNumberOfRecords() > 0) {
                        for (int i=0; i<message.getNumberOfRecords(); i++) {
                            NDEFRecordType type = message.getRecord(i).getRecordType();
                            insertString("[" + i + "] format = " + type.getFormat() + ", name = " + type.getName() + "\n", false);    
                        }
                    } else {
                        insertString("Read no message(empty tag)\n", false);
                    }
                    insertString("Read NDEF message done\n", false);
                } else if (cmd == List.SELECT_COMMAND) {
                    if (ndefTagConnection == null) {
                        throw new IOException("IOException");
                    }
                    // The selected index is read when the thread runs, not when the command was
                    // issued.
                    insertString("Write '" + ndefMessageStrings[ndefMessageList.getSelectedIndex()] + "' ...\n", false);
                    ndefTagConnection.writeNDEF(ndefMessages[ndefMessageList.getSelectedIndex()]);
                    insertString("Write NDEF message done\n", false);
                } else if (cmd == closeCmd) {
                    if (ndefTagConnection == null) {
                        throw new IOException("IOException");
                    }
                    insertString("Close connection...\n", false);
                    ndefTagConnection.close();
                    // Resetting to null makes a later read, write or second close take the
                    // IOException branch.
                    ndefTagConnection = null;
                }
            } catch (IOException e) {
                // A missing connection and a real tag I/O error both end here, so both show this
                // same text.
                popupAlert(e, "Connection is \nnot opened or \nalready closed!!!");
            } catch (ContactlessException e) {
                // Contactless failures get their own alert, with the exception message appended.
                popupAlert(e, "ContactlessException\n" + e.getMessage());
            }
        }
    }
}
