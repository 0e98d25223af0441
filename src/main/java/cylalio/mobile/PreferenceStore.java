package cylalio.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Basic database for preferences of the game.
 */
public final class PreferenceStore {
    /**
     * The first store built is returned for every later call, whichever MIDlet is passed.
     */
    private static PreferenceStore lastStore;
    private Hashtable values;
    private boolean dirty = false;

    /**
     * Opens a record store for prefences. The store is created with an empty
     * record if it does not exist yet.
     * 
     * @param mid
     *                reference to game MIDlet
     * @return obtained preference store
     * @throws IOException
     *                 thrown if an exception occurs reading values
     */
    public static synchronized PreferenceStore getInstance(MIDlet mid)
            throws IOException, RecordStoreException {
        if (lastStore == null) {
            lastStore = new PreferenceStore(mid);
        }

        return lastStore;
    }

    /** Hides consutrctor. */
    private PreferenceStore(MIDlet mid) throws IOException, RecordStoreException {
        values = new Hashtable();
        load();
    }

    /**
     * Obtains a particular property.
     * 
     * @param key
     *                property name to search for. This must not be null
     * @return property value, or null if the property was not found
     */
    private synchronized String getValue(String key) {
        String value = null;

        // Hashtable rejects a null key with NullPointerException.
        value = (String) values.get(key);
        return value;
    }

    /**
     * Obtains a boolean property.
     * 
     * @param key
     *                the property name, and not null
     * @param def
     *                the default value to use if the property isn't available
     */
    public final boolean getBoolean(String key, boolean def) {
        String val = getValue(key);

        if (val != null) {
            // Only "true" and "1" read as true; any other stored text gives false, not the
            // default.
            return (val.equals("true") || val.equals("1"));
        } else {
            return def;
        }
    }

    /**
     * Loads record from storage. This method is synchronized to make the
     * process atomic.
     * 
     * @throws IOException
     *                 thrown if an error occurs opening streams
     */
    private synchronized void load() throws IOException, RecordStoreException {
        RecordStore store = null;
        DataInputStream din = null;

        // The table is reset so it mirrors the record exactly after loading.
        dirty = false;
        values.clear();

        try {
            // read the preference values
            store = RecordStore.openRecordStore("Prefs", true);

            if (store.getNumRecords() == 0) {
                // An empty placeholder makes record 1 exist, which save() overwrites with
                // setRecord(1, ...).
                store.addRecord(null, 0, 0);
            } else {
                // load the preference values from the store
                byte[] data = store.getRecord(1);

                // The zero-length placeholder reads back as null, leaving the table empty.
                if (data != null) {
                    // Record layout: an int count, then that many UTF key/value pairs.
                    din = new DataInputStream(new ByteArrayInputStream(data));

                    // gather the general preference values
                    int keys = din.readInt();

                    while (keys-- > 0) {
                        String key = din.readUTF(), value = din.readUTF();
                        values.put(key, value);
                    }
                }
            }
        } finally {
            // ensure that the streams are closed
            if (din != null) {
                try {
                    din.close();
                } catch (Exception ex) {
                }
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Saves the properties to storage. This method is synchronized to make the
     * process atomic.
     * 
     * @param force
     *                if true force the save operation even if the preferences
     *                have not changed
     * @throws IOException
     *                 thrown if an error occurs opening streams
     */
    public final synchronized void save(boolean force) throws IOException,
            RecordStoreException {
        // ensure that the files need to be written
        if (dirty == false && force == false) {
            return;
        }

        RecordStore store = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        try {
            // Same layout load() reads: the count, then each key followed by its value.
            dout.writeInt(values.size());
            Enumeration enumer = values.keys();
            while (enumer.hasMoreElements()) {
                String key = (String) enumer.nextElement();
                String value = values.get(key).toString();

                dout.writeUTF(key);
                dout.writeUTF(value);
            }

            // save the values to disk
            byte[] data = bout.toByteArray();
            // Opened without creating, so load() must have run first to create the store and
            // record 1.
            store = RecordStore.openRecordStore("Prefs", false);
            // The whole table replaces record 1 on every save.
            store.setRecord(1, data, 0, data.length);
        } finally {
            // Close errors are ignored so they don't replace an exception from the write.
            try {
                dout.close();
            } catch (Exception ex) {
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }
}
