package javax.microedition.contactless;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Stand-in for the phone's contactless API (JSR 257) and its NFC reader. The reader is the
 * console: the line "tag NAME" touches the NDEF tag NAME (URL ndef:NAME) and "reader SLOT"
 * signals an external reader in that slot. Other lines are ignored.
 */
public class DiscoveryManager {
    private static DiscoveryManager instance;

    private Vector targetListeners = new Vector();
    private Vector transactionListeners = new Vector();

    private DiscoveryManager() {
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager();
            Thread reader = new Thread() {
                public void run() {
                    instance.readConsole();
                }
            };
            reader.setDaemon(true);
            reader.start();
        }
        return instance;
    }

    /**
     * The type is ignored here, so every listener hears every touched tag, whereas JSR 257
     * registers a listener for the given target type.
     */
    public void addTargetListener(TargetListener listener, TargetType type) throws ContactlessException {
        targetListeners.addElement(listener);
    }

    public void addTransactionListener(TransactionListener listener) {
        transactionListeners.addElement(listener);
    }

    private void readConsole() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("tag ")) {
                    touchTag(line.substring(4).trim());
                } else if (line.startsWith("reader ")) {
                    try {
                        signalReader(Byte.parseByte(line.substring(7).trim()));
                    } catch (NumberFormatException e) {
                        // Not a slot number: ignored like any other line.
                    }
                }
            }
        } catch (IOException e) {
            // The console is gone: no more touches.
        }
    }

    private void touchTag(String name) {
        final String url = "ndef:" + name;
        TargetProperties[] targets = {new TargetProperties() {
            public boolean hasTargetType(TargetType type) {
                return type == TargetType.NDEF_TAG;
            }

            public String getUrl() {
                return url;
            }
        }};
        for (int i=0; i<targetListeners.size(); i++) {
            ((TargetListener) targetListeners.elementAt(i)).targetDetected(targets);
        }
    }

    private void signalReader(byte slot) {
        for (int i=0; i<transactionListeners.size(); i++) {
            ((TransactionListener) transactionListeners.elementAt(i)).externalReaderDetected(slot);
        }
    }
}
