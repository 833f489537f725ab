/*
 * Reads a resource made of an int count followed by that many writeUTF strings. The constructor
 * keeps them all, and readString() pulls out a single entry without keeping the rest.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StringTable {

    private String[] strings;

    public StringTable(String path) throws IOException {
        strings = readAll(path);
    }

    public final int getCount() {
        return strings.length;
    }

    /**
     * An index outside 0 to count - 1 gives null instead of throwing.
     */
    public final String getString(int index) {
        if (index >= 0 && index < strings.length) {
            return strings[index];
        }
        return null;
    }

    /**
     * The stream is closed in finally whether reading succeeds or fails. Errors from close are
     * ignored.
     */
    private static String[] readAll(String path) throws IOException {
        DataInputStream in = new DataInputStream(
            path.getClass().getResourceAsStream(path));
        try {
            String[] strings = new String[in.readInt()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
            return strings;
        }
        finally {
            try {
                in.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Each entry is a 2-byte length followed by that many bytes, so earlier entries are skipped by
     * reading the length and then exactly that many bytes. An index at or past count gives null.
     */
    public static String readString(String path, int index) throws IOException {
        DataInputStream in = new DataInputStream(
            path.getClass().getResourceAsStream(path));
        try {
            String s = null;
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (i == index) {
                    s = in.readUTF();
                    break;
                } else {
                    // skip may pass over fewer bytes than asked; readFully takes them all.
                    in.readFully(new byte[in.readUnsignedShort()]);
                }
            }
            return s;
        }
        finally {
            try {
                in.close();
            }
            catch (IOException e) {
            }
        }
    }
}
