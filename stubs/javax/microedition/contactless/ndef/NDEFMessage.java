package javax.microedition.contactless.ndef;

import java.util.Vector;

/**
 * Stand-in for the phone's contactless API (JSR 257): an NDEF message, a list of records.
 */
public class NDEFMessage {
    private Vector records = new Vector();

    public void appendRecord(NDEFRecord record) {
        records.addElement(record);
    }

    public int getNumberOfRecords() {
        return records.size();
    }

    public NDEFRecord getRecord(int index) {
        return (NDEFRecord) records.elementAt(index);
    }
}
