package javax.microedition.contactless;

/**
 * Stand-in for the phone's contactless API (JSR 257): a contactless operation failed.
 */
public class ContactlessException extends Exception {
}
