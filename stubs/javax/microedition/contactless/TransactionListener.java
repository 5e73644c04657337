package javax.microedition.contactless;

/**
 * Stand-in for the phone's contactless API (JSR 257): told of external readers.
 */
public interface TransactionListener {
    void externalReaderDetected(byte slot);
}
