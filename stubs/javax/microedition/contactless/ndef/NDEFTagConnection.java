package javax.microedition.contactless.ndef;

import java.io.IOException;

import javax.microedition.contactless.ContactlessException;
import javax.microedition.io.Connection;

/**
 * Stand-in for the phone's contactless API (JSR 257): a connection to an NDEF tag, opened with
 * Connector.open on the tag's URL.
 */
public interface NDEFTagConnection extends Connection {
    NDEFMessage readNDEF() throws IOException, ContactlessException;

    void writeNDEF(NDEFMessage message) throws IOException, ContactlessException;
}
