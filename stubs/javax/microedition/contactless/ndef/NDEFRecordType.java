package javax.microedition.contactless.ndef;

/**
 * Stand-in for the phone's contactless API (JSR 257): the type of an NDEF record, a format
 * (the NFC Forum type name format) and a name.
 */
public class NDEFRecordType {
    public static final int EMPTY = 0;
    public static final int NFC_FORUM_RTD = 1;
    public static final int MIME = 2;
    public static final int URI = 3;

    private int format;
    private String name;

    public NDEFRecordType(int format, String name) {
        this.format = format;
        this.name = name;
    }

    public int getFormat() {
        return format;
    }

    public String getName() {
        return name;
    }
}
