package ralroto.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Arrays;

/**
 * A simple CSV reader and writer.
 */
public class Csv {
    public static final String WARNING_API_NOT_SUPPORTED =
            "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES THAT ARE " +
                    "NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE AT ANY TIME WITHOUT NOTICE.";

    /**
     * Parser states. ST_END_QUOTE follows a quote inside a quoted element; ST_TAILSPACE follows
     * whitespace after a closing quote.
     */
    private static final int ST_START = 1;
    private static final int ST_COLLECT = 2;
    private static final int ST_TAILSPACE = 3;
    private static final int ST_END_QUOTE = 4;

    public static final int FLAG_TRIM_SPACE = 1;
    public static final int FLAG_IGNORE_QUOTES = 2;
    public static final int FLAG_COLLAPSE_ELEM = 4;

    /**
     * This method can be used to parse one CSV row from a string
     * directly.
     *
     * @param input
     * @param sep
     * @param flags
     */

    public static int parseRow(String input, char[] buf, int bn, String[] row, int rn, char sep, int flags) throws IOException {
        return readRow(new StringReader(input), buf, bn, row, rn, sep, flags);
    }

    /**
     * This method is a convenience method for parsing one
     * CSV row from a string.
     *
     * @param input
     * @param sep
     * @param flags
     */

    public static String[] parseRow(String input, char sep, int flags) throws IOException {
        return readRow(new StringReader(input), sep, flags);
    }

    /**
     * This method parses one line of CSV into a string array
     * or null if there are no more tokens.
     * This method simply uses the readRow( Reader,...,char[],String[])
     * call and accumulates total row elements.
     * <p>
     * If FLAG_TRIM_SPACE is set, leading and trailing whitespace is trimmed.
     * If FLAG_IGNORE_QUOTES is set, double quotes have no significance.
     * If FLAG_COLLAPSE_ELEM is set, empty elements are dropped.
     *
     * @param input The input reader
     * @param sep   The separator character.
     * @param flags See constant fields.
     */

    public static String[] readRow(Reader input, char sep, int flags) throws IOException {
        char[] buf = new char[4096];
        String[] tmp = new String[64];
        int tn;
        String[] arr;
        int count;
        boolean collapse = ((flags & FLAG_COLLAPSE_ELEM) == FLAG_COLLAPSE_ELEM);
        // The last character read tells whether a full row array ended its line.
        final int[] last = new int[1];
        input = new FilterReader(input) {
            public int read() throws IOException {
                return last[0] = super.read();
            }
        };

        // A result equal to tmp.length with the line not ended means the row array filled first,
        // so the rest of the line is read into the second half of an array twice as large (64,
        // 128, ...).
        tn = readRow(input, buf, buf.length, tmp, tmp.length, sep, flags);
        while (tn == tmp.length && last[0] != '\n') {
            String[] rest = new String[tn];
            int rn = Math.max(readRow(input, buf, buf.length, rest, rest.length, sep, flags), 0);
            tmp = Arrays.copyOf(tmp, tn * 2);
            System.arraycopy(rest, 0, tmp, tn, rn);
            tn += rn;
        }

        // -1 means the input ended before any element was read.
        if (tn == -1) {
            return null;
        }

        if (collapse) {
            count = 0;
            for (int ti = 0; ti < tn; ti++) {
                // Entries below tn are never null, because readRow writes its null markers after
                // the counted elements.
                if (tmp[ti].length() > 0) {
                    count++;
                }
            }
        } else {
            count = tn;
        }

        arr = new String[count];

        count = 0;
        for (int ti = 0; ti < tn; ti++) {
            if (!collapse || tmp[ti].length() > 0) {
                arr[count++] = tmp[ti];
            }
        }

        return arr;
    }

    /**
     * This method parses one line of a CSV file. The number of
     * elements parsed from the line is returned. An element might
     * be empty if there are two consecutive separators with no
     * data between them. If the number of elements parsed is equal to
     * rowLen, the row array was filled before the end of the line.
     * <p>
     * An IOException is thrown if the char data found is:
     * <p>
     * [junk]"element"[notasep][junk]
     * <p>
     * It's valid for [junk] to be whitespace.
     * <p>
     * This method returns -1 if there are no more parts.
     *
     * @param input  The input reader
     * @param buf    The buffer used to collect an element.
     * @param bufLen The usable length of buf.
     * @param row    The resulting parsed parts for this line.
     * @param rowLen The usable length of row.
     * @param sep    The separator character.
     * @param flags  See constant fields.
     */

    public static int readRow(Reader input, char[] buf, int bufLen, String[] row,
                              int rowLen, char sep, int flags) throws IOException {
        int code = -1;
        boolean inquotes = false;
        boolean trim = ((flags & FLAG_TRIM_SPACE) == FLAG_TRIM_SPACE);
        boolean quotes = ((flags & FLAG_IGNORE_QUOTES) != FLAG_IGNORE_QUOTES);
        char ch = 0;
        int state = ST_START;
        int count = 0;
        int tokenEnd = 0;
        int bufPos = 0;
        int rowPos = 0;

        // read() > 0 ends the loop at end of input and also at a NUL character. For NUL, code is
        // 0, so an empty result returns 0 rather than -1.
        while (rowPos < rowLen &&
                bufPos < bufLen &&
                (code = input.read()) > 0) {

            ch = (char) code;

            switch (state) {
                case ST_START:
                    // A newline here falls through to ST_COLLECT, which ends the element and the
                    // row. A blank line therefore gives one empty element.
                    if (ch == '\n') {
                        // nop;
                    } else if (Character.isWhitespace(ch)) {
                        if (!trim) {
                            buf[bufPos++] = ch;
                            tokenEnd = bufPos;
                        }
                        continue;
                    } else if (quotes && ch == '"') {
                        // An opening quote discards any untrimmed leading whitespace already
                        // collected: `  "a"` gives "a".
                        tokenEnd = 0;
                        bufPos = 0;
                        state = ST_COLLECT;
                        inquotes = true;
                        continue;
                    }
                    state = ST_COLLECT;
                    // fall-thru
                case ST_COLLECT:
                    if (inquotes) {
                        if (ch == '"') {
                            // A quote inside quotes is only tentatively the closing quote. The
                            // next character decides: a second quote means a literal quote, sep or
                            // newline ends the element, whitespace moves to ST_TAILSPACE, and
                            // anything else is an error.
                            state = ST_END_QUOTE;
                            continue;
                        }
                    } else if (ch == sep ||
                            ch == '\n') {
                        row[rowPos++] = new String(buf, 0, tokenEnd);
                        count = rowPos;
                        tokenEnd = 0;
                        bufPos = 0;
                        state = ST_START;
                        inquotes = false;
                        if (ch == '\n' && rowPos < rowLen) {
                            // A null is stored after the last element, and setting rowPos to
                            // rowLen ends the loop, so one call never reads past one line. count
                            // keeps the real element count.
                            row[rowPos++] = null;
                            rowPos = rowLen;
                        }
                        continue;
                    } else if (quotes && ch == '"') {
                        throw new IOException("Unexpected quote in element " + (rowPos + 1));
                    }
                    buf[bufPos++] = ch;
                    // With trimming, whitespace is stored but tokenEnd does not advance past it.
                    // Trailing spaces are therefore cut unless more text follows: "a b  ," gives
                    // "a b".
                    if (trim && Character.isWhitespace(ch)) {
                        continue;
                    }
                    tokenEnd = bufPos;
                    break;
                case ST_TAILSPACE:
                case ST_END_QUOTE:
                    if (ch == sep ||
                            ch == '\n') {
                        row[rowPos++] = new String(buf, 0, tokenEnd);
                        count = rowPos;
                        tokenEnd = 0;
                        bufPos = 0;
                        state = ST_START;
                        inquotes = false;
                        if (ch == '\n' && rowPos < rowLen) {
                            row[rowPos++] = null;
                            rowPos = rowLen;
                        }
                        continue;
                    } else if (quotes && ch == '"' && state != ST_TAILSPACE) {
                        buf[bufPos++] = '"';
                        tokenEnd = bufPos;
                        state = ST_COLLECT;
                        continue;
                    } else if (Character.isWhitespace(ch)) {
                        state = ST_TAILSPACE;
                        continue;
                    } else {
                        throw new IOException("Bad end quote in element " + (rowPos + 1));
                    }
            }
        }

        // The loop stopped because buf was full, so the element did not fit.
        if (bufPos == bufLen) {
            throw new IOException("Not enough room in buf for element " + (rowPos + 1));
        }

        if (rowPos < rowLen) {
            // Input that ends while still inside an unclosed quote is rejected.
            if (inquotes && state == ST_COLLECT) {
                throw new IOException("Missing end quote in element " + (rowPos + 1));
            }
            // A last element without a trailing separator or newline is added here. An empty one
            // is not, so "a," gives only ["a"].
            if (tokenEnd > 0) {
                row[rowPos++] = new String(buf, 0, tokenEnd);
                count = rowPos;
            }
            if (rowPos < rowLen) {
                row[rowPos++] = null;
            }
        }

        return (count == 0 && code == -1) ? -1 : count;
    }

    /**
     * This method can be used to write a line of CSV to a
     * Writer stream.
     * <p>
     * If an element contains the separator character, a newline or a double
     * quote, the element will be enclosed in double quotes and
     * a single double-quote in the element will be replaced with
     * two double-quotes.
     *
     * @param out The output stream.
     * @param buf The buffer used to format an element.
     * @param bn  The length of buf.
     * @param row The elements to print, up to the first null.
     * @param rn  The number of elements in row.
     * @param sep The separator character.
     * @throws IOException If an IO error occurs.
     */

    public static void printRow(Writer out, char[] buf, int bn, String[] row,
                                int rn, char sep)
            throws IOException {
        // Output stops at the first null element, even if rn is larger.
        for (int r = 0; r < rn &&
                row[r] != null; r++) {
            if (r > 0) {
                out.write(sep);
            }

            boolean q = false;
            char[] s = row[r].toCharArray();
            int i;
            int j = 0;

            // buf[0] holds a provisional opening quote, and the output starts at index 1 if no
            // quoting turns out to be needed. At worst buf must hold twice the element length plus
            // 2: a"b is written as "a""b".
            buf[j++] = '"';
            for (i = 0; i < s.length; i++) {
                if (s[i] == '"') {
                    q = true;
                    buf[j++] = '"';
                } else if (s[i] == sep || s[i] == '\n') {
                    q = true;
                }
                buf[j++] = s[i];
            }
            if (q) {
                buf[j++] = '"';
                out.write(buf, 0, j);
            } else {
                out.write(buf, 1, j - 1);
            }
        }
        out.write('\n');
        out.flush();
    }
}
