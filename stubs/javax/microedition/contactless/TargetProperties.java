package javax.microedition.contactless;

/**
 * Stand-in for the phone's contactless API (JSR 257): what is known of a detected target.
 */
public interface TargetProperties {
    boolean hasTargetType(TargetType type);

    String getUrl();
}
