package javax.microedition.contactless.ndef;

/**
 * Stand-in for the phone's contactless API (JSR 257): one record of an NDEF message.
 */
public class NDEFRecord {
    private NDEFRecordType recordType;
    private byte[] id;
    private byte[] payload;

    public NDEFRecord(NDEFRecordType recordType, byte[] id, byte[] payload) {
        this.recordType = recordType;
        this.id = id;
        this.payload = payload;
    }

    public NDEFRecordType getRecordType() {
        return recordType;
    }
}
