/*
 * Tests the surrogate-reference repair through its string, writer, reader and byte-stream entry
 * points. A lone surrogate reference becomes U+FFFD, and an adjacent high-low pair becomes the one
 * supplementary character. References inside comments, CDATA, processing instructions and the
 * DOCTYPE stay as written. DOCUMENT and REPAIRED are reused as input and expectation on every
 * path, including one character at a time.
 */
package org.branotec.core.xml;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_16;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.junit.jupiter.api.Test;

class SurrogateCharacterReferencesTest {
    /**
     * High D83D and low DE00: what an adjacent &#xD83D;&#xDE00; turns into, U+1F600.
     */
    private static final String SMILEY = "\uD83D\uDE00";

    /** Every construct the scanner tracks, each followed by a reference that must be repaired. */
    private static final String DOCUMENT = "<!DOCTYPE a SYSTEM \"x>&#xD800;\" [<!ENTITY e '&#xD800;'><!-- ]> -->]>&#xD800;"
            + "<?pi &#xDC00;?><a b=\"&#xD83D;&#xDE00;\"><![CDATA[&#xD800;]]]>&#56320;<!-- &#xD800; -->"
            + "&#x0000D800;&#55357;&#56832;</a>";
    /**
     * The > inside the system literal and the ]> inside the subset comment do not end the DOCTYPE,
     * and ]]]> closes the CDATA at its last three characters. So only the text after ]>, the
     * attribute pair, the decimal &#56320; (DC00) and the decimal pair 55357/56832 change.
     */
    private static final String REPAIRED = "<!DOCTYPE a SYSTEM \"x>&#xD800;\" [<!ENTITY e '&#xD800;'><!-- ]> -->]>\uFFFD"
            + "<?pi &#xDC00;?><a b=\"" + SMILEY + "\"><![CDATA[&#xD800;]]]>\uFFFD<!-- &#xD800; -->"
            + "&#x0000D800;" + SMILEY + "</a>";

    @Test
    void repairsWholeDocument() {
        assertEquals("<a>\uFFFD" + SMILEY + SMILEY + "</a>", SurrogateCharacterReferences.repair("<a>&#xD800;&#xD83D;&#xDE00;&#55357;&#56832;</a>"));
        final String untouched = "<a>&#65;<!-- &#xD800; --><![CDATA[&#xDC00;]]></a>";
        // assertSame requires the very same instance back when nothing needs repair.
        assertSame(untouched, SurrogateCharacterReferences.repair(untouched));
        assertNull(SurrogateCharacterReferences.repair(null));
    }

    @Test
    void writerHoldsBackOnlyWhatIsUndecided() throws IOException {
        final StringWriter target = new StringWriter();
        final SurrogateCharacterReferences.RepairingWriter writer = SurrogateCharacterReferences.repairing(target);
        writer.write("<a>&#xD83D;");
        // The trailing high-surrogate reference is held back because a later write may supply its
        // low half.
        writer.flush();
        assertEquals("<a>", target.toString());
        writer.write("&#xDE00;</a>");
        // finish writes out what was held, here pairing it into SMILEY.
        writer.finish();
        assertEquals("<a>" + SMILEY + "</a>", target.toString());

        final StringWriter closedTarget = new StringWriter();
        final BufferedWriter buffered = new BufferedWriter(closedTarget);
        final Writer closing = SurrogateCharacterReferences.repairing(buffered);
        closing.write("<a>&#xD800;");
        // close turns the still-unpaired high reference into U+FFFD and closes the wrapped
        // BufferedWriter, so later writes to it fail.
        closing.close();
        assertEquals("<a>\uFFFD", closedTarget.toString());
        assertThrows(IOException.class, () -> buffered.write('x'));
    }

    @Test
    void readerGivesRepairedText() throws IOException {
        assertEquals(REPAIRED, read(SurrogateCharacterReferences.repairing(new StringReader(DOCUMENT))));
    }

    @Test
    void byteStreamWritesRepairsAsDecimalReferences() throws IOException {
        final byte[] in = "<a>&#xD800;&#xD83D;&#xDE00;\u00e9</a>".getBytes(UTF_8);
        // Repairs come out as decimal references, 0xFFFD = 65533 and 0x1F600 = 128512, while the é
        // bytes pass unchanged.
        assertArrayEquals("<a>&#65533;&#128512;\u00e9</a>".getBytes(UTF_8), repairBytes(in));
    }

    @Test
    void pairsOnlyAdjacentHighAndLow() {
        // A low half pairs only when it follows the high half directly. A space or an ordinary
        // reference between them leaves each one replaced.
        assertEquals("\uFFFD \uFFFD", SurrogateCharacterReferences.repair("&#xD83D; &#xDE00;"));
        assertEquals("\uFFFD" + SMILEY + "\uFFFD", SurrogateCharacterReferences.repair("&#xD800;&#xD83D;&#xDE00;&#xDE00;"));
        assertEquals("\uFFFD&#65;\uFFFD", SurrogateCharacterReferences.repair("&#xD83D;&#65;&#xD83D;"));
    }

    @Test
    void leavesMarkupAloneAndRepairsText() {
        assertEquals(REPAIRED, SurrogateCharacterReferences.repair(DOCUMENT));
    }

    @Test
    void streamsAcrossEveryChunkBoundary() throws IOException {
        final StringWriter target = new StringWriter();
        final Writer writer = SurrogateCharacterReferences.repairing(target);
        for (int i = 0; i < DOCUMENT.length(); i++) {
            writer.write(DOCUMENT, i, 1);
        }
        writer.close();
        assertEquals(REPAIRED, target.toString());

        // Returning at most one char per read makes the reader path cross every boundary, as the
        // single-char writes above do for the writer.
        final Reader oneCharPerRead = new StringReader(DOCUMENT) {
            @Override
            public int read(final char[] cbuf, final int off, final int len) throws IOException {
                return super.read(cbuf, off, Math.min(1, len));
            }
        };
        assertEquals(REPAIRED, read(SurrogateCharacterReferences.repairing(oneCharPerRead)));
    }

    @Test
    void byteStreamPassesOtherEncodingsThrough() throws IOException {
        // UTF-16 with its byte-order mark, a declared Shift_JIS, and input not starting with < all
        // come back byte for byte.
        final byte[] utf16 = "<a>&#xD800;</a>".getBytes(UTF_16);
        assertArrayEquals(utf16, repairBytes(utf16));
        final byte[] shiftJis = "<?xml version=\"1.0\" encoding=\"Shift_JIS\"?><a>&#xD800;</a>".getBytes(US_ASCII);
        assertArrayEquals(shiftJis, repairBytes(shiftJis));
        final byte[] notMarkup = "a&#xD800;".getBytes(US_ASCII);
        assertArrayEquals(notMarkup, repairBytes(notMarkup));

        final String latin1 = "<?xml version='1.0' encoding='ISO-8859-1'?><a>\u00e9";
        // A declared ISO-8859-1 document is repaired, and the é byte before the reference
        // survives.
        assertArrayEquals((latin1 + "&#65533;</a>").getBytes(ISO_8859_1), repairBytes((latin1 + "&#xDC00;</a>").getBytes(ISO_8859_1)));
        final byte[] shortDocument = "<a/>".getBytes(US_ASCII);
        assertArrayEquals(shortDocument, repairBytes(shortDocument));
    }

    private static String read(final Reader reader) throws IOException {
        final StringWriter out = new StringWriter();
        reader.transferTo(out);
        return out.toString();
    }

    private static byte[] repairBytes(final byte[] in) throws IOException {
        return SurrogateCharacterReferences.repairing(new ByteArrayInputStream(in)).readAllBytes();
    }
}
