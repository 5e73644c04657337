package javax.microedition.contactless;

/**
 * Stand-in for the phone's contactless API (JSR 257): the kinds of target a reader can detect.
 */
public final class TargetType {
    public static final TargetType NDEF_TAG = new TargetType();

    private TargetType() {
    }
}
