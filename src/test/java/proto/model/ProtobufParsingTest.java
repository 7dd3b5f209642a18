/*
 * Builds protobuf wire-format bytes by hand with chained helpers that all write into one shared
 * stream. It then parses them with RecordMessage, ValueMessage and l and compares what comes back,
 * including the re-encoded bytes. done hands out the bytes written so far and empties the stream,
 * so each message must be finished with done before the next is started. Nested messages are
 * therefore built and finished first, then written as bytes.
 */
package proto.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.remoteconfig.r.l;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** Bytes encoded by hand, field by field, parsed through the messages' own parsers. */
public class ProtobufParsingTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private ProtobufParsingTest varint(long value) {
        // Seven bits go in each byte, low group first, with the high bit set on all but the last:
        // 300 becomes 0xAC 0x02. The unsigned shift makes a negative value end after ten bytes
        // instead of looping.
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
        return this;
    }

    private ProtobufParsingTest string(int field, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The tag is the field number shifted left three bits with wire type 2, length-delimited,
        // so field 1 gives 0x0A. The length counts UTF-8 bytes, not chars: "värde" is 5 chars and
        // 6 bytes.
        varint(field << 3 | 2).varint(bytes.length);
        out.write(bytes, 0, bytes.length);
        return this;
    }

    private ProtobufParsingTest bytes(int field, byte[] bytes) {
        varint(field << 3 | 2).varint(bytes.length);
        out.write(bytes, 0, bytes.length);
        return this;
    }

    private ProtobufParsingTest number(int field, long value) {
        // Wire type 0, so the tag for field 1 is just 0x08.
        return varint(field << 3).varint(value);
    }

    private ProtobufParsingTest fixed64(int field, long value) {
        // Wire type 1, then eight bytes, lowest first.
        varint(field << 3 | 1);
        for (int i = 0; i < 8; i++) out.write((int) (value >>> (8 * i)) & 0xFF);
        return this;
    }

    private byte[] done() {
        byte[] bytes = out.toByteArray();
        out.reset();
        return bytes;
    }

    @Test
    public void recordMessageReadsEveryFieldAndSkipsUnknownOnes() throws Exception {
        byte[] item1 = string(1, "first").done();
        byte[] item2 = string(1, "second").done();
        // Fields 1 to 13 go in ascending order, with field 13 written twice to hold the two
        // encoded ValueMessages.
        byte[] known = string(1, "primary").string(2, "secondary").number(3, 1234567890123L)
                .string(4, "tertiary").number(5, 55L).number(6, 66L)
                .string(7, "q").string(8, "r").string(9, "s").string(10, "t").string(11, "u")
                .number(12, 42).bytes(13, item1).bytes(13, item2).done();
        // Fields 20 and 21 are appended after all the known fields.
        byte[] unknown = number(20, 7).string(21, "ignored").done();
        byte[] input = Arrays.copyOf(known, known.length + unknown.length);
        System.arraycopy(unknown, 0, input, known.length, unknown.length);

        RecordMessage message = RecordMessage.parseFrom(input);

        assertEquals("primary", message.getPrimaryText());
        assertEquals("secondary", message.getSecondaryText());
        assertEquals(1234567890123L, message.getPrimaryTime());
        assertEquals("tertiary", message.getTertiaryText());
        assertEquals(55L, message.getTertiaryTime());
        assertEquals(66L, message.getSecondaryTime());
        // The fields without getters and the repeated ValueMessages come back in order; the unknown
        // fields were skipped.
        assertArrayEquals(known, message.toByteArray());
        assertEquals("", RecordMessage.parseFrom(new byte[0]).getPrimaryText());
    }

    @Test
    public void valueMessageParserReadsItsString() throws Exception {
        byte[] input = string(1, "värde").done();
        assertArrayEquals(input, ValueMessage.parser().parseFrom(input).toByteArray());
    }

    @Test
    public void remoteConfigMessageTracksPresenceAndKeepsUnknownFields() throws Exception {
        // Field 9 follows the first three fields; the round trip below must give back the input
        // byte for byte, field 9 included.
        byte[] input = number(1, 300).fixed64(2, 0x0102030405060708L).string(3, "value")
                .number(9, 1).done();
        l message = l.m().parseFrom(input);
        assertTrue(message.k());
        assertTrue(message.i());
        assertTrue(message.j());
        assertArrayEquals(input, message.toByteArray());

        // A message holding field 2 only.
        l partial = l.m().parseFrom(fixed64(2, 5L).done());
        assertFalse(partial.k());
        assertTrue(partial.i());
        assertFalse(partial.j());
    }

    @Test
    public void truncatedBytesAreRejected() {
        byte[] record = string(1, "primary text").done();
        // Cutting 3 bytes ends the input inside the string, short of the length its prefix
        // promises.
        byte[] truncated = Arrays.copyOf(record, record.length - 3);
        try {
            RecordMessage.parseFrom(truncated);
            fail("truncated record parsed");
        } catch (InvalidProtocolBufferException expected) {
        }
        try {
            ValueMessage.parser().parseFrom(truncated);
            fail("truncated value parsed");
        } catch (InvalidProtocolBufferException expected) {
        }
        try {
            // Four bytes hold the tag and only 3 of the 8 fixed64 bytes.
            l.m().parseFrom(Arrays.copyOf(fixed64(2, 5L).done(), 4));
            fail("truncated config parsed");
        } catch (InvalidProtocolBufferException expected) {
        }
    }
}
