package org.microemu.cldc.ndef;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.contactless.ndef.NDEFMessage;
import javax.microedition.contactless.ndef.NDEFTagConnection;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's NFC tags: MicroEmulator's Connector opens "ndef:NAME" through this
 * class. Each tag keeps, in memory while the program runs, the NDEF message last written to it;
 * a tag never written reads as null.
 */
public class Connection implements ClosedConnection, NDEFTagConnection {
    private static Hashtable tags = new Hashtable();

    private String name;
    private boolean closed = false;

    public javax.microedition.io.Connection open(String url) throws IOException {
        Connection connection = new Connection();
        connection.name = url.substring(url.indexOf(':') + 1);
        return connection;
    }

    public NDEFMessage readNDEF() throws IOException {
        checkOpen();
        return (NDEFMessage) tags.get(name);
    }

    public void writeNDEF(NDEFMessage message) throws IOException {
        checkOpen();
        tags.put(name, message);
    }

    public void close() {
        closed = true;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Connection closed");
        }
    }
}
