package javax.microedition.contactless;

/**
 * Stand-in for the phone's contactless API (JSR 257): told of targets that touch the reader.
 */
public interface TargetListener {
    void targetDetected(TargetProperties[] targetProperties);
}
