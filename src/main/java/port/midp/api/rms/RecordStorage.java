package port.midp.api.rms;

import com.seltenor.sevn.game.GameActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * MIDP-style record store kept as one file in the app's files folder: its records, numbered from
 * 1, each written as its length and its bytes.
 */
public class RecordStorage {
    private final File file;
    private final Vector<byte[]> records = new Vector<byte[]>();

    private RecordStorage(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    int length = in.readInt();
                    // A store whose lengths do not fit its file is damaged: it fails to open.
                    if (length < 0 || length > file.length()) {
                        throw new IOException("damaged record store " + file.getName());
                    }
                    byte[] data = new byte[length];
                    in.readFully(data);
                    records.addElement(data);
                }
            } finally {
                in.close();
            }
        }
    }

    private static File fileOf(String name) {
        return new File(GameActivity.getInstance().getFilesDir(), "rms_" + name);
    }

    /** Opens the store, creating it when it is missing. */
    public static RecordStorage open(String name) throws IOException {
        return new RecordStorage(fileOf(name));
    }

    public static void delete(String name) throws IOException {
        if (!fileOf(name).delete()) {
            throw new IOException("no record store " + name);
        }
    }

    public int addRecord(byte[] data, int length) throws IOException {
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        records.addElement(copy);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(records.size());
            for (byte[] r : records) {
                out.writeInt(r.length);
                out.write(r);
            }
        } finally {
            out.close();
        }
        return records.size();
    }

    public int nextRecordId() {
        return records.size() + 1;
    }

    /** The record's bytes, or null for an id the store does not hold. */
    public byte[] getRecord(int id) {
        return id < 1 || id > records.size() ? null : records.elementAt(id - 1).clone();
    }

    public void close() {
    }
}
