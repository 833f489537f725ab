/*
 * Static helpers: wrapping text into lines that fit a pixel width, splitting on a delimiter, an
 * inclusive interval overlap test, random draws from one shared Random, and a DataInputStream over
 * bytes. Both splitters gather pieces in a Vector and copy them into a String array with toArray.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class GameUtil {
    private static final Random random = new Random();

    private GameUtil() {
    }

    public static String[] splitText(String str, int width, Font font) throws IllegalArgumentException {
        Vector result = new Vector();
        if (width <= 0) {
            throw new IllegalArgumentException("此异常由Assistant的splitString(String str,int width,Font font)方法抛出,参数width必须大于0。");
        } else {
            if (font == null) {
                font = GameView.defaultFont;
            }

            boolean newline = false;
            int length = str.length();
            int delta = 0;
            int start = 0;

            while (start < length) {
                // Stops at the first prefix wider than width, and that character goes to the next
                // line. At least one character is always taken.
                while (font.substringWidth(str, start, delta) <= width) {
                    ++delta;
                    if (start + delta > length) {
                        break;
                    }
                }
                // Steps back to the longest prefix that fits, or to the end of the text when the
                // loop broke on length. A lone character wider than width keeps delta at 1.
                if (delta > 1) {
                    --delta;
                }

                int index = length - start > delta ? start + delta : length;
                String line = str.substring(start, index);
                int pos = line.indexOf('\n');
                if (pos == -1) {
                    newline = true;
                    result.addElement(line);
                } else {
                    // Moves index to just past the '\n', so the rest of the chunk is measured
                    // again from there.
                    index -= line.length() - pos - 1;
                    line = line.substring(0, pos);
                    // newline is true only after a chunk that had no '\n'. A '\n' right after such
                    // a width break would give an empty line, so that line is dropped.
                    if (!newline || line.length() != 0) {
                        newline = false;
                        result.addElement(line);
                    } else {
                        newline = false;
                    }
                }

                start = index;
                delta = 0;
            }

            return toArray(result);
        }
    }

    public static String[] splitByDelimiter(String str, String delimiter) {
        Vector result = new Vector();

        int i = 0;
        int index;
        for(; (index = str.indexOf(delimiter, i)) != -1; i = index + 1) {
            result.addElement(str.substring(i, index));
        }

        // Each piece starts one character past the last match, and the tail is always added. So
        // "a/b/" gives three pieces with an empty last one, and an empty string gives one empty
        // piece.
        result.addElement(str.substring(i));
        return toArray(result);
    }

    public static boolean rangesOverlap(int x, int width, int otherX, int otherWidth) {
        // Ends are inclusive: x=0 with width 10 touches otherX=10, and that counts as overlap.
        return x <= otherX ? otherX <= x + width : x <= otherX + otherWidth;
    }

    public static int randomInt(int min, int max) throws IllegalArgumentException {
        if (max < min) {
            throw new IllegalArgumentException("此异常由Assistant的getRandomInt(int min,int max)方法抛出,参数max不能小于参数min。");
        } else {
            // Counts down from max: for min 1 and max 3, the remainder 0..2 maps to 3..1.
            return max - Math.abs(random.nextInt()) % (max - min + 1);
        }
    }

    public static boolean chance(int successCount, int totalCount) throws IllegalArgumentException {
        if (totalCount <= 0) {
            throw new IllegalArgumentException("此异常由Assistant的getRandom(int n,int d)方法抛出,参数d必须大于0。");
        } else {
            // True for remainders below successCount: chance(1, 4) is true only for remainder 0
            // out of 0..3.
            return Math.abs(random.nextInt()) % totalCount < successCount;
        }
    }

    public static DataInputStream toDataInput(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    private static String[] toArray(Vector vector) {
        String[] array = new String[vector.size()];

        for(int i = 0; i < array.length; ++i) {
            array[i] = (String)vector.elementAt(i);
        }

        return array;
    }
}
