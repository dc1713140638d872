package org.branotec.core.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces character references to surrogate code points ({@code &#xD800;}-{@code &#xDFFF;}), which are
 * not legal XML characters, with U+FFFD.
 *
 * A high and a low surrogate written as two consecutive references are recombined into the supplementary
 * code point rather than replaced. Decimal references of up to seven digits and hexadecimal ones of up to
 * six are recognised. CDATA sections, comments, processing instructions and DOCTYPE declarations are never
 * modified.
 */
public final class SurrogateCharacterReferences {
    private static final Logger LOG = LoggerFactory.getLogger(SurrogateCharacterReferences.class);

    /** Length of the longest character reference that is recognised. */
    private static final int LOOKAHEAD = 10;
    /** Bytes/chars handled per read when streaming. */
    private static final int CHUNK = 8192;
    /** Encoding-probing limit of {@link RepairingInputStream}. */
    private static final int HEADER = 1024;

    private static final long WARN_INTERVAL_MILLIS = 60_000;
    private static final AtomicLong LAST_WARNING = new AtomicLong();

    private SurrogateCharacterReferences() {}

    /**
     * Repairs every surrogate character reference in the given XML, returning the original string
     * untouched when nothing needs to change.
     */
    public static String repair(final String xml) {
        // This check lets most documents return without a scanner. It also matches references
        // inside comments or CDATA, which the scanner leaves alone, so repaired() decides between
        // the rebuilt and the original string.
        if (xml != null && containsSurrogateReference(xml)) {
            final Scanner scanner = new Scanner(false);
            scanner.accept(xml, 0, xml.length());
            scanner.finish();
            return scanner.repaired() ? scanner.takeAll() : xml;
        }
        return xml;
    }

    /**
     * Wraps the given {@link Writer} in a streaming filter which repairs surrogate character
     * references in the XML that reaches it.
     *
     * <p>Output is flushed when the writer fills and when it is flushed, but must be
     * {@linkplain RepairingWriter#finish() finished} when the document is complete: some
     * input may still be held back waiting for more.
     */
    public static RepairingWriter repairing(final Writer out) {
        return new RepairingWriter(out);
    }

    /**
     * Wraps the given {@link Reader} in a streaming filter which repairs surrogate character
     * references.
     */
    public static Reader repairing(final Reader in) {
        return new RepairingReader(in);
    }

    /**
     * Wraps the given {@link InputStream} in a streaming filter which repairs surrogate
     * character references in ASCII-compatible encodings; any other input is passed through
     * untouched rather than mis-decoded.
     */
    public static InputStream repairing(final InputStream in) {
        return new RepairingInputStream(in);
    }

    /** Whether the input holds a decimal or hexadecimal character reference to a surrogate code point. */
    static boolean containsSurrogateReference(final String xml) {
        final char[] window = new char[LOOKAHEAD];
        final int length = xml.length();
        for (int i = xml.indexOf('&'); i >= 0; i = xml.indexOf('&', i + 1)) {
            final int n = Math.min(LOOKAHEAD, length - i);
            xml.getChars(i, i + n, window, 0);
            final int end = referenceEnd(window, 0, n);
            if (end > 0 && isSurrogate(referenceValue(window, 0, end))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSurrogate(final int value) {
        return value >= 0xD800 && value <= 0xDFFF;
    }

    /**
     * If the buffer holds a well-formed decimal or hexadecimal reference ({@code &#...;}) at {@code at},
     * returns the index one past its semicolon; -1 otherwise, including when it is cut off at
     * {@code limit}.
     */
    private static int referenceEnd(final char[] buf, final int at, final int limit) {
        // Fewer than four characters cannot hold "&#", a digit and ';'. Passing this check also
        // keeps index at + 2 in range below.
        if (limit - at < 4 || buf[at + 1] != '#') {
            return -1;
        }
        int i = at + 2;
        final boolean hex = buf[i] == 'x' || buf[i] == 'X';
        if (hex) {
            i++;
        }
        final int digits = i;
        // Digit runs are capped so that a recognised reference fits in LOOKAHEAD characters.
        while (i < limit && i - digits < (hex ? 6 : 7) && digit(buf[i], hex) >= 0) {
            i++;
        }
        // A longer run, leading zeros included as in "&#x0000D800;", stops short of the ';' and is
        // not recognised. The caps also keep referenceValue within int: at most 9999999 or
        // 0xFFFFFF.
        if (i == digits || i >= limit || buf[i] != ';') {
            return -1;
        }
        return i + 1;
    }

    /**
     * Only called after referenceEnd succeeded; the digits run from after "&#" or "&#x" up to the
     * ';' at end - 1.
     */
    private static int referenceValue(final char[] buf, final int at, final int end) {
        final boolean hex = buf[at + 2] == 'x' || buf[at + 2] == 'X';
        int value = 0;
        for (int i = at + (hex ? 3 : 2); i < end - 1; i++) {
            value = value * (hex ? 16 : 10) + digit(buf[i], hex);
        }
        return value;
    }

    private static int digit(final char c, final boolean hex) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (hex && c >= 'a' && c <= 'f') {
            return 10 + (c - 'a');
        }
        if (hex && c >= 'A' && c <= 'F') {
            return 10 + (c - 'A');
        }
        return -1;
    }

    /**
     * The streaming state machine behind all of this: characters are copied through, repaired in
     * place, as soon as everything that decides them has been seen. It holds back only what more
     * input could still decide: the start of a possible character reference or markup construct,
     * a possible closing marker, and a high surrogate waiting for its low half.
     */
    static final class Scanner {
        private enum Mode { TEXT, COMMENT, CDATA, PI, DOCTYPE }

        /** Whether repaired characters are written as decimal character references, for byte output. */
        private final boolean references;

        // [start..w) output not yet taken, [w..r) consumed input, [r..len) input not yet scanned, [len..) space.
        private char[] buf = new char[CHUNK + LOOKAHEAD + 10];
        private int start;
        private int w;
        private int r;
        private int len;

        private Mode mode = Mode.TEXT;
        /**
         * TEXT, or DOCTYPE for a comment or PI inside a DOCTYPE.
         */
        private Mode resume = Mode.TEXT;
        /**
         * Bracket nesting of the DOCTYPE internal subset.
         */
        private int depth;
        /**
         * The open quote of a DOCTYPE literal, or 0 outside one.
         */
        private char quote;
        /** A high surrogate reference waiting for a low one to pair with; -1 if none. */
        private int pendingHigh = -1;

        private int unpaired;
        private boolean repaired;

        Scanner(final boolean references) {
            this.references = references;
        }

        // -- Accepting input. --------------------------------------------------------------------

        void accept(final char c) {
            ensure(1);
            buf[len++] = c;
        }

        void accept(final char[] src, final int off, final int n) {
            ensure(n);
            System.arraycopy(src, off, buf, len, n);
            len += n;
        }

        void accept(final CharSequence s, final int from, final int to) {
            final int n = to - from;
            ensure(n);
            if (s instanceof String) {
                ((String) s).getChars(from, to, buf, len);
            } else {
                for (int i = 0; i < n; i++) {
                    buf[len + i] = s.charAt(from + i);
                }
            }
            len += n;
        }

        void accept(final byte[] src, final int off, final int n) {
            ensure(n);
            // Byte -> char, one-to-one: references are ASCII either way, and everything else
            // is copied through as it arrived.
            for (int i = 0; i < n; i++) {
                buf[len + i] = (char) (src[off + i] & 0xFF);
            }
            len += n;
        }

        /** Reads another chunk of input, returning how much of it there was, or -1 at its end. */
        int fill(final Reader in) throws IOException {
            ensure(CHUNK);
            final int n = in.read(buf, len, buf.length - len);
            if (n > 0) {
                len += n;
            }
            return n;
        }

        int buffered() {
            return len - start;
        }

        boolean repaired() {
            return repaired;
        }

        // -- Output. ---------------------------------------------------------------------------

        int available() {
            return w - start;
        }

        int take(final char[] dst, final int off, final int n) {
            final int count = Math.min(n, w - start);
            System.arraycopy(buf, start, dst, off, count);
            start += count;
            return count;
        }

        int take(final byte[] dst, final int off, final int n) {
            final int count = Math.min(n, w - start);
            for (int i = 0; i < count; i++) {
                // The cast keeps the low eight bits, undoing accept(byte[]) exactly. Bytes from
                // 0x80 up never equal '&', '<' or a marker character, so they pass through
                // unchanged.
                dst[off + i] = (byte) buf[start + i];
            }
            start += count;
            return count;
        }

        void writeTo(final Writer out) throws IOException {
            if (w > start) {
                out.write(buf, start, w - start);
                start = w;
            }
        }

        String takeAll() {
            final String s = new String(buf, start, w - start);
            start = w;
            return s;
        }

        // -- Buffer management. -----------------------------------------------------------------

        private void ensure(final int n) {
            if (len + n <= buf.length) {
                return;
            }
            // Output already taken is dropped before growing, and w and r move with the data; the
            // array grows only if that is still too small.
            if (start > 0) {
                System.arraycopy(buf, start, buf, 0, len - start);
                len -= start;
                w -= start;
                r -= start;
                start = 0;
            }
            if (len + n > buf.length) {
                final char[] grown = new char[Math.max(buf.length * 2, len + n)];
                System.arraycopy(buf, 0, grown, 0, len);
                buf = grown;
            }
        }

        // -- Scanning. ---------------------------------------------------------------------------

        /** No more input is coming: scans whatever was held back, replaces a waiting high surrogate, and resets the state for new input. */
        void finish() {
            // Scanning comes first so that a low surrogate still held in the buffer can pair with
            // the waiting high one before flushPendingLone replaces it.
            process(true);
            flushPendingLone();
            // Mode state is reset so a document ending inside a comment or DOCTYPE does not carry
            // over into the next input.
            mode = Mode.TEXT;
            resume = Mode.TEXT;
            depth = 0;
            quote = 0;
            if (unpaired > 0) {
                final long now = System.currentTimeMillis();
                final long last = LAST_WARNING.get();
                // LAST_WARNING is shared by all scanners, so at most one warning a minute is
                // logged across threads. compareAndSet lets only one racing finisher win; the rest
                // log at debug. It starts at zero, so the first warning is always logged.
                if (now - last >= WARN_INTERVAL_MILLIS
                        && LAST_WARNING.compareAndSet(last, now)) {
                    LOG.warn("Replaced {} unpaired surrogate character reference(s) with U+FFFD;"
                            + " further replacements are logged at debug level for a minute",
                            unpaired);
                } else {
                    LOG.debug("Replaced {} unpaired surrogate character reference(s) with U+FFFD", unpaired);
                }
                unpaired = 0;
            }
        }

        void process(final boolean eof) {
            while (r < len) {
                // Each handler either consumes at least one character and returns true, or returns
                // false to wait. With eof set none of them waits, so process(true) drains
                // everything up to len.
                final boolean progressed = switch (mode) {
                    case COMMENT -> closing("-->", eof);
                    case CDATA -> closing("]]>", eof);
                    case PI -> closing("?>", eof);
                    case DOCTYPE -> doctype(eof);
                    case TEXT -> text(eof);
                };
                if (!progressed) {
                    // Need more input to decide.
                    return;
                }
            }
        }

        private boolean text(final boolean eof) {
            final char c = buf[r];
            if (c == '&' || c == '<') {
                // A '&' or '<' with fewer than LOOKAHEAD characters from it waits, since a
                // reference or opener may be cut at the chunk boundary. At end of input it is
                // decided on what is there.
                if (len - r < LOOKAHEAD && !eof) {
                    return false;
                }
                if (c == '<') {
                    flushPendingLone();
                    final char next = len - r > 1 ? buf[r + 1] : 0;
                    if (next == '?') {
                        enter(Mode.PI, Mode.TEXT, 2);
                    } else if (next != '!') {
                        // Element tags are scanned as text, so references in attribute values are
                        // repaired too. Only "<?" and the three "<!" constructs switch modes.
                        copy(1);
                    } else if (at("<!--")) {
                        enter(Mode.COMMENT, Mode.TEXT, 4);
                    } else if (at("<![CDATA[")) {
                        enter(Mode.CDATA, Mode.TEXT, 9);
                    } else if (at("<!DOCTYPE")) {
                        enter(Mode.DOCTYPE, Mode.TEXT, 9);
                    } else {
                        copy(1);
                    }
                } else {
                    final int end = referenceEnd(buf, r, len);
                    if (end < 0) {
                        flushPendingLone();
                        copy(1);
                    } else {
                        final int value = referenceValue(buf, r, end);
                        if (value >= 0xD800 && value <= 0xDBFF) {
                            flushPendingLone();
                            // The high half is consumed but not written, so w stays behind r and
                            // nothing after it is output until the next character decides between
                            // pairing and U+FFFD. Only an immediately following low surrogate
                            // reference pairs; anything else, whitespace included, replaces it
                            // first.
                            pendingHigh = value;
                            r = end;
                        } else if (value >= 0xDC00 && value <= 0xDFFF) {
                            r = end;
                            if (pendingHigh >= 0) {
                                // Both values are range-checked above, so the casts are exact. For
                                // example, &#xD83D; then &#xDE00; give 0x1F600, written
                                // "&#128512;" when references are on.
                                emit(Character.toCodePoint((char) pendingHigh, (char) value));
                                pendingHigh = -1;
                            } else {
                                emitLone();
                            }
                        } else {
                            flushPendingLone();
                            copy(end - r);
                        }
                    }
                }
            } else {
                flushPendingLone();
                int k = r + 1;
                while (k < len && buf[k] != '&' && buf[k] != '<') {
                    k++;
                }
                copy(k - r);
            }
            return true;
        }

        /**
         * Runs that cannot start the marker are copied in one step. A mismatch at the marker's
         * first character copies only that character, so "]]]>" still closes on its last three.
         */
        private boolean closing(final String marker, final boolean eof) {
            final char first = marker.charAt(0);
            int k = r;
            while (k < len && buf[k] != first) {
                k++;
            }
            if (k > r) {
                copy(k - r);
                return true;
            }
            // At end of input a partial marker no longer waits; it is copied a character at a time
            // and the mode stays open.
            if (len - r < marker.length() && !eof) {
                return false;
            }
            if (at(marker)) {
                mode = resume;
                copy(marker.length());
            } else {
                copy(1);
            }
            return true;
        }

        /**
         * The DOCTYPE ends at the first '>' outside quoted literals and outside the '[' ... ']'
         * internal subset. Comments and PIs inside it return to DOCTYPE mode afterwards, keeping
         * depth.
         */
        private boolean doctype(final boolean eof) {
            final char c = buf[r];
            // quote persists across calls, so a literal split between chunks continues here.
            if (quote != 0) {
                int k = r;
                while (k < len && buf[k] != quote) {
                    k++;
                }
                if (k > r) {
                    copy(k - r);
                } else {
                    quote = 0;
                    copy(1);
                }
                return true;
            }
            switch (c) {
                case '"', '\'' -> {
                    quote = c;
                    copy(1);
                }
                case '<' -> {
                    // Four characters tell "<!--" from "<?"; other declarations are copied as
                    // plain DOCTYPE text.
                    if (len - r < 4 && !eof) {
                        return false;
                    }
                    if (at("<!--")) {
                        enter(Mode.COMMENT, Mode.DOCTYPE, 4);
                    } else if (at("<?")) {
                        enter(Mode.PI, Mode.DOCTYPE, 2);
                    } else {
                        copy(1);
                    }
                }
                case '>' -> {
                    if (depth == 0) {
                        mode = Mode.TEXT;
                    }
                    copy(1);
                }
                case '[' -> {
                    depth++;
                    copy(1);
                }
                case ']' -> {
                    if (depth > 0) {
                        // depth never goes negative, so a stray ']' cannot stop a later '>' from
                        // ending the DOCTYPE.
                        depth--;
                    }
                    copy(1);
                }
                default -> {
                    int k = r + 1;
                    while (k < len && !doctypeMarkup(buf[k])) {
                        k++;
                    }
                    copy(k - r);
                }
            }
            return true;
        }

        private static boolean doctypeMarkup(final char c) {
            return c == '"' || c == '\'' || c == '[' || c == ']' || c == '>' || c == '<';
        }

        private void enter(final Mode next, final Mode back, final int opener) {
            mode = next;
            resume = back;
            copy(opener);
        }

        private boolean at(final String s) {
            if (len - r < s.length()) {
                return false;
            }
            for (int i = 0; i < s.length(); i++) {
                if (buf[r + i] != s.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        private void copy(final int n) {
            // w equals r until a replacement or a waiting high surrogate opens a gap; after that,
            // every copied run is shifted left to close it.
            if (w != r) {
                System.arraycopy(buf, r, buf, w, n);
            }
            w += n;
            r += n;
        }

        /**
         * Replacements are written at w, which never passes r. The shortest surrogate reference,
         * "&#xD800;" or "&#55296;", is eight characters, and so is "&#65533;". A pair is at least
         * sixteen, while the longest supplementary reference, "&#1114111;", is ten. Without
         * references a replacement is one or two chars.
         */
        private void emit(final int codePoint) {
            repaired = true;
            if (!references) {
                w += Character.toChars(codePoint, buf, w);
                return;
            }
            buf[w++] = '&';
            buf[w++] = '#';
            int digits = 1;
            // For 65533 this gives five digits, written right to left from w + 4 down to w.
            for (int v = codePoint; v >= 10; v /= 10) {
                digits++;
            }
            for (int i = digits - 1, v = codePoint; i >= 0; i--, v /= 10) {
                buf[w + i] = (char) ('0' + v % 10);
            }
            w += digits;
            buf[w++] = ';';
        }

        private void emitLone() {
            // Counted for the message logged by finish().
            unpaired++;
            emit(0xFFFD);
        }

        private void flushPendingLone() {
            if (pendingHigh >= 0) {
                pendingHigh = -1;
                emitLone();
            }
        }
    }

    /**
     * A {@link Writer} which passes what it has repaired through to the wrapped one, and
     * holds back the rest until it is known.
     */
    public static final class RepairingWriter extends Writer {
        private final Writer out;
        private final Scanner scanner = new Scanner(false);

        RepairingWriter(final Writer out) {
            this.out = Objects.requireNonNull(out);
        }

        @Override
        public void write(final int c) throws IOException {
            scanner.accept((char) c);
            // Single characters are only scanned once a chunk has built up, not one process() per
            // character.
            if (scanner.buffered() >= CHUNK) {
                forward();
            }
        }

        @Override
        public void write(final char[] cbuf, final int off, final int len) throws IOException {
            // Large input is fed CHUNK at a time with a forward after each, so the buffer does not
            // grow to hold the whole argument.
            for (int i = 0; i < len; i += CHUNK) {
                scanner.accept(cbuf, off + i, Math.min(CHUNK, len - i));
                forward();
            }
        }

        @Override
        public void write(final String str, final int off, final int len) throws IOException {
            for (int i = 0; i < len; i += CHUNK) {
                scanner.accept(str, off + i, off + i + Math.min(CHUNK, len - i));
                forward();
            }
        }

        @Override
        public void flush() throws IOException {
            forward();
            out.flush();
        }

        /** The document is complete: whatever was held back is scanned and written out. */
        public void finish() throws IOException {
            scanner.finish();
            flush();
        }

        @Override
        public void close() throws IOException {
            // Held-back input is finished before the wrapped writer closes, which closes even when
            // that fails; a second finish() finds nothing left to scan.
            try {
                finish();
            } finally {
                out.close();
            }
        }

        private void forward() throws IOException {
            scanner.process(false);
            scanner.writeTo(out);
        }
    }

    private static final class RepairingReader extends Reader {
        private final Reader in;
        private final Scanner scanner = new Scanner(false);
        private boolean eof;

        RepairingReader(final Reader in) {
            this.in = Objects.requireNonNull(in);
        }

        @Override
        public int read(final char[] cbuf, final int off, final int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            // process(false) may hold back all new input, such as an unfinished reference, so
            // reading continues until output appears or input ends. After finish() nothing is held
            // back, and the next empty round returns -1.
            while (scanner.available() == 0) {
                if (eof) {
                    return -1;
                }
                if (scanner.fill(in) < 0) {
                    eof = true;
                    scanner.finish();
                } else {
                    scanner.process(false);
                }
            }
            return scanner.take(cbuf, off, len);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    /**
     * Repairs the bytes of a document in an ASCII-compatible encoding, scanning them one byte per
     * character and writing repaired characters as decimal references; a document in any other
     * encoding, or one whose header cannot be read that way, is passed through untouched.
     */
    private static final class RepairingInputStream extends InputStream {
        private final InputStream in;
        /**
         * Replacements are written as ASCII decimal references, which read back as the same
         * characters in any ASCII-compatible encoding, so the bytes never need decoding.
         */
        private final Scanner scanner = new Scanner(true);
        private final byte[] buffer = new byte[CHUNK];
        private final byte[] one = new byte[1];
        private InputStream passthrough;
        private boolean sniffed;
        private boolean eof;

        RepairingInputStream(final InputStream in) {
            this.in = Objects.requireNonNull(in);
        }

        @Override
        public int read() throws IOException {
            final int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (!sniffed) {
                sniff();
            }
            if (passthrough != null) {
                return passthrough.read(b, off, len);
            }
            while (scanner.available() == 0) {
                if (eof) {
                    return -1;
                }
                final int n = in.read(buffer);
                if (n < 0) {
                    eof = true;
                    scanner.finish();
                } else {
                    scanner.accept(buffer, 0, n);
                    scanner.process(false);
                }
            }
            return scanner.take(b, off, len);
        }

        private void sniff() throws IOException {
            sniffed = true;
            // Buffer the start of the document, up to the end of the XML declaration if there is one.
            int n = 0;
            boolean end = false;
            // Reading stops at eight bytes without a declaration or once "?>" has arrived. HEADER
            // caps the wait when the declaration does not end.
            while (n < HEADER && !settled(buffer, n)) {
                final int r = in.read(buffer, n, HEADER - n);
                if (r < 0) {
                    end = true;
                    break;
                }
                n += r;
            }
            if (!scannable(buffer, n)) {
                // Replay the sniffed bytes ahead of the rest, untouched.
                passthrough = new SequenceInputStream(new ByteArrayInputStream(buffer, 0, n), in);
                return;
            }
            scanner.accept(buffer, 0, n);
            // A document shorter than the header has already ended, so it is finished here, not on
            // a later read.
            if (end) {
                eof = true;
                scanner.finish();
            } else {
                scanner.process(false);
            }
        }

        /** Whether enough has been read: at least 8 bytes, and the end of the declaration if there is one. */
        private static boolean settled(final byte[] b, final int n) {
            return n >= 8 && (!startsWithDeclaration(b, n) || indexOf(b, n, "?>") >= 0);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    /**
     * Whether the header can be scanned byte-wise: no UTF-16 byte order mark or NUL among the first
     * bytes, markup or whitespace first after an optional UTF-8 byte order mark, and an
     * ASCII-compatible declared encoding, if any.
     */
    private static boolean scannable(final byte[] b, final int n) {
        // FE FF and FF FE are the UTF-16 byte order marks. A NUL in the first four bytes marks
        // UTF-16 or UTF-32 without one, e.g. '<' as 00 3C.
        boolean wide = n >= 2 && (b[0] == (byte) 0xFE && b[1] == (byte) 0xFF
                || b[0] == (byte) 0xFF && b[1] == (byte) 0xFE);
        for (int i = 0; i < Math.min(n, 4); i++) {
            wide |= b[i] == 0;
        }
        if (wide) {
            return false;
        }
        final int first = bomLength(b, n);
        // After an optional UTF-8 byte order mark, a first byte other than '<' or XML whitespace
        // is not taken for an ASCII-compatible encoding.
        if (first < n) {
            final int c = b[first] & 0xFF;
            if (c != '<' && c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return asciiCompatible(declaredEncoding(b, n));
    }

    private static int bomLength(final byte[] b, final int n) {
        return n >= 3 && b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF ? 3 : 0;
    }

    private static boolean startsWithDeclaration(final byte[] b, final int n) {
        final int at = bomLength(b, n);
        return n - at >= 5 && b[at] == '<' && b[at + 1] == '?' && b[at + 2] == 'x' && b[at + 3] == 'm' && b[at + 4] == 'l';
    }

    private static int indexOf(final byte[] b, final int n, final String s) {
        outer:
        for (int i = 0; i + s.length() <= n; i++) {
            for (int j = 0; j < s.length(); j++) {
                if (b[i + j] != s.charAt(j)) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The {@code encoding} named in the XML declaration, when it is completely present. */
    static String declaredEncoding(final byte[] b, final int n) {
        if (!startsWithDeclaration(b, n)) {
            return null;
        }
        final int end = indexOf(b, n, "?>");
        final int limit = end < 0 ? n : end;
        int i = indexOf(b, limit, "encoding");
        if (i < 0) {
            return null;
        }
        i += "encoding".length();
        while (i < limit && (b[i] == ' ' || b[i] == '\t' || b[i] == '\n' || b[i] == '\r')) {
            i++;
        }
        if (i >= limit || b[i] != '=') {
            return null;
        }
        i++;
        while (i < limit && (b[i] == ' ' || b[i] == '\t' || b[i] == '\n' || b[i] == '\r')) {
            i++;
        }
        if (i >= limit || b[i] != '"' && b[i] != '\'') {
            return null;
        }
        final byte quote = b[i++];
        final StringBuilder name = new StringBuilder();
        while (i < limit && b[i] != quote) {
            name.append((char) (b[i++] & 0xFF));
        }
        // A value whose closing quote lies beyond the declaration, or beyond what was read, gives
        // null.
        return i < limit ? name.toString() : null;
    }

    /** Whether the encoding writes ASCII characters as their single-byte ASCII values. */
    static boolean asciiCompatible(final String encoding) {
        if (encoding == null) {
            // UTF-8 by default.
            return true;
        }
        final String name;
        try {
            // forName throws IllegalCharsetNameException or UnsupportedCharsetException, both
            // runtime exceptions. name() is canonical, so aliases such as "latin1" compare as
            // "ISO-8859-1".
            name = Charset.forName(encoding).name().toUpperCase(Locale.ROOT);
        } catch (final RuntimeException e) {
            // Unknown or illegal charset name: leave the document to the parser untouched.
            return false;
        }
        return name.equals("UTF-8")
                || name.equals("US-ASCII")
                || name.startsWith("ISO-8859-")
                || name.startsWith("WINDOWS-125")
                || name.startsWith("KOI8-")
                || name.equals("TIS-620");
    }
}
