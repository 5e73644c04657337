package javax.microedition.contactless.ndef;

/**
 * Stand-in for the phone's contactless API (JSR 257): one record of an NDEF message. Only its
 * type is kept, as nothing reads the id or the payload back.
 */
public class NDEFRecord {
    private NDEFRecordType recordType;

    public NDEFRecord(NDEFRecordType recordType, byte[] id, byte[] payload) {
        this.recordType = recordType;
    }

    public NDEFRecordType getRecordType() {
        return recordType;
    }
}
