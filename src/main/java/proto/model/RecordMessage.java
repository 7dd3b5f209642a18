/*
 * Protocol Buffers lite message with eight string fields, three int64 fields, one int32 field and
 * a repeated ValueMessage field, numbered 1 to 13. parseFrom hands bytes and the shared frozen
 * default instance to the library, which then drives this class through dynamicMethod. Its
 * MERGE_FROM_STREAM case fills fields tag by tag, and its VISIT case merges another instance
 * through a visitor. writeTo and getSerializedSize mirror each other field for field. Both skip
 * empty strings and zero numbers, so such values never reach the wire and read back as their
 * defaults.
 */
package proto.model;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class RecordMessage extends
        GeneratedMessageLite<RecordMessage,
                RecordMessage.Builder> implements RecordMessageOrBuilder {
    /**
     * Shared empty instance, created and frozen in the static block; parseFrom, Builder and the
     * cached parser all start from it.
     */
    private static final RecordMessage defaultInstance;

    /**
     * Only touched in the VISIT case, where a merge ORs in the other message's bits.
     */
    private int bitField0;

    /**
     * Field 1; the empty string is the unset value and is not written by writeTo.
     */
    private String primaryText = "";
    /**
     * <code>string primaryText = 1;</code>
     * @return The primaryText.
     */
    public String getPrimaryText() {
        return primaryText;
    }

    private String secondaryText = "";
    /**
     * <code>string secondaryText = 2;</code>
     * @return The secondaryText.
     */
    public String getSecondaryText() {
        return secondaryText;
    }

    /**
     * Field 3, int64; zero counts as unset.
     */
    private long primaryTime;
    /**
     * @return The primaryTime.
     */
    public long getPrimaryTime() {
        return primaryTime;
    }

    private String tertiaryText = "";
    /**
     * <code>string tertiaryText = 4;</code>
     * @return The tertiaryText.
     */
    public String getTertiaryText() {
        return tertiaryText;
    }

    /**
     * Field 5, int64, declared before field 6.
     */
    private long tertiaryTime;
    /**
     * @return The tertiaryTime.
     */
    public long getTertiaryTime() {
        return tertiaryTime;
    }

    /**
     * Field 6, so field numbers do not follow the declaration order of the time fields:
     * primaryTime is 3, tertiaryTime 5, secondaryTime 6.
     */
    private long secondaryTime;
    /**
     * @return The secondaryTime.
     */
    public long getSecondaryTime() {
        return secondaryTime;
    }

    /**
     * Fields 7 to 11 follow in declaration order, all strings.
     */
    private String quaternaryText = "";

    private String quinaryText = "";

    private String senaryText = "";

    private String septenaryText = "";

    private String octonaryText = "";

    /**
     * Field 12, written with writeInt32, so a negative value takes a ten-byte varint on the wire.
     */
    private int numericValue;

    /**
     * Field 13, repeated; starts as the library's shared immutable empty list and is copied into a
     * mutable list on the first parsed element.
     */
    private Internal.ProtobufList<
            ValueMessage> items = GeneratedMessageLite.emptyProtobufList();
    /**
     * Parses one complete message from bytes using the default instance; malformed input surfaces
     * as InvalidProtocolBufferException.
     */
    public static RecordMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(defaultInstance, data);
    }
    /**
     * Builder seeded from the default instance; it declares no setters of its own.
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<RecordMessage, Builder> implements RecordMessageOrBuilder {
        private Builder() {
            super(defaultInstance);
        }

    }

    @Override
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg1, Object arg2) {
        switch (method) {
            // Fresh mutable instance that the library parses or merges into.
            case NEW_MUTABLE_INSTANCE: {
                return new RecordMessage();
            }
            // Any non-null result counts as initialized to the lite runtime; there are no required
            // fields to check.
            case IS_INITIALIZED: {
                return defaultInstance;
            }
            case MAKE_IMMUTABLE: {
                // Freezes the repeated list; the other fields are strings and primitives and need
                // nothing.
                items.makeImmutable();
                return null;
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case VISIT: {
                GeneratedMessageLite.Visitor visitor =
                        (GeneratedMessageLite.Visitor) arg1;
                RecordMessage other =
                        (RecordMessage) arg2;
                // Each field passes a has-value flag, computed as non-empty or non-zero on both
                // sides; with the merge visitor a set value in other replaces this one, e.g. this
                // "a" with other "" stays "a", while other "b" gives "b".
                primaryText = visitor.visitString(!primaryText.isEmpty(), primaryText,
                        !other.primaryText.isEmpty(), other.primaryText);
                secondaryText = visitor.visitString(!secondaryText.isEmpty(), secondaryText,
                        !other.secondaryText.isEmpty(), other.secondaryText);
                primaryTime = visitor.visitLong(primaryTime != 0, primaryTime,
                        other.primaryTime != 0, other.primaryTime);
                tertiaryText = visitor.visitString(!tertiaryText.isEmpty(), tertiaryText,
                        !other.tertiaryText.isEmpty(), other.tertiaryText);
                tertiaryTime = visitor.visitLong(tertiaryTime != 0, tertiaryTime,
                        other.tertiaryTime != 0, other.tertiaryTime);
                secondaryTime = visitor.visitLong(secondaryTime != 0, secondaryTime,
                        other.secondaryTime != 0, other.secondaryTime);
                quaternaryText = visitor.visitString(!quaternaryText.isEmpty(), quaternaryText,
                        !other.quaternaryText.isEmpty(), other.quaternaryText);
                quinaryText = visitor.visitString(!quinaryText.isEmpty(), quinaryText,
                        !other.quinaryText.isEmpty(), other.quinaryText);
                senaryText = visitor.visitString(!senaryText.isEmpty(), senaryText,
                        !other.senaryText.isEmpty(), other.senaryText);
                septenaryText = visitor.visitString(!septenaryText.isEmpty(), septenaryText,
                        !other.septenaryText.isEmpty(), other.septenaryText);
                octonaryText = visitor.visitString(!octonaryText.isEmpty(), octonaryText,
                        !other.octonaryText.isEmpty(), other.octonaryText);
                numericValue = visitor.visitInt(numericValue != 0, numericValue,
                        other.numericValue != 0, other.numericValue);
                // For lists the merge visitor appends other's elements after this list's, e.g. 2
                // items merged with 3 gives 5.
                items = visitor.visitList(items,
                        other.items);
                // Presence bits are combined only during a real merge, not for other visitors.
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    bitField0 |= other.bitField0;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input =
                        (CodedInputStream) arg1;
                ExtensionRegistryLite extensionRegistry =
                        (ExtensionRegistryLite) arg2;
                // Reads tags until tag 0 at end of input or an end-group tag that skipField
                // rejects; each tag is field number << 3 | wire type, e.g. 10 = 1 << 3 | 2 for
                // length-delimited field 1 and 24 = 3 << 3 | 0 for varint field 3.
                boolean done = false;
                while (!done) {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                // Unknown fields are read past and discarded, not kept in
                                // unknownFields; skipField returns false only at an end-group tag.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                            }
                            case 10: {
                                // Requires valid UTF-8, and invalid bytes throw
                                // InvalidProtocolBufferException, handled below; if a tag repeats,
                                // the later value overwrites the earlier one.
                                primaryText = input.readStringRequireUtf8();
                                break;
                            }
                            case 18: {
                                secondaryText = input.readStringRequireUtf8();
                                break;
                            }
                            case 24: {
                                primaryTime = input.readInt64();
                                break;
                            }
                            case 34: {
                                tertiaryText = input.readStringRequireUtf8();
                                break;
                            }
                            case 40: {
                                tertiaryTime = input.readInt64();
                                break;
                            }
                            case 48: {
                                // Tag 48 is field 6, secondaryTime, while tag 40 above is field 5,
                                // tertiaryTime.
                                secondaryTime = input.readInt64();
                                break;
                            }
                            case 58: {
                                quaternaryText = input.readStringRequireUtf8();
                                break;
                            }
                            case 66: {
                                quinaryText = input.readStringRequireUtf8();
                                break;
                            }
                            case 74: {
                                senaryText = input.readStringRequireUtf8();
                                break;
                            }
                            case 82: {
                                septenaryText = input.readStringRequireUtf8();
                                break;
                            }
                            case 90: {
                                octonaryText = input.readStringRequireUtf8();
                                break;
                            }
                            case 96: {
                                numericValue = input.readInt32();
                                break;
                            }
                            case 106: {
                                // The list may still be the shared empty list or a frozen one, so
                                // it is made mutable before adding; each tag 106 (13 << 3 | 2)
                                // appends one nested ValueMessage.
                                if (!items.isModifiable()) {
                                    items = GeneratedMessageLite.mutableCopy(items);
                                }
                                items.add(
                                        input.readMessage(ValueMessage.parser(), extensionRegistry));
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Rethrown unchecked because dynamicMethod declares no checked exceptions;
                        // the partly filled message is attached as the unfinished message.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O errors become InvalidProtocolBufferException with the same
                        // message, so callers see one exception type.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            }
            // MERGE_FROM_STREAM has no return of its own and falls through to here after the loop,
            // so a stream merge returns the default instance.
            case GET_DEFAULT_INSTANCE: {
                return defaultInstance;
            }
            case GET_PARSER: {
                // Double-checked locking on the volatile parserCache builds at most one parser for
                // this class, shared by all threads.
                if (parserCache == null) {
                    synchronized (RecordMessage.class) {
                        if (parserCache == null) {
                            parserCache = new GeneratedMessageLite.DefaultInstanceBasedParser<
                                    RecordMessage>(defaultInstance);
                        }
                    }
                }
                return parserCache;
            }
        }
        // Any other method kind is not supported by this message.
        throw new UnsupportedOperationException();
    }

    static {
        // Runs once at class load; parseFrom and Builder both refer to this frozen instance.
        defaultInstance = new RecordMessage();
        defaultInstance.makeImmutable();
    }

    private static volatile Parser<RecordMessage> parserCache;

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fields are written in ascending field-number order, each only when non-default; e.g.
        // primaryTime 0 writes nothing, while 5 writes tag byte 24 and one varint byte.
        if (!primaryText.isEmpty()) {
            output.writeString(1, primaryText);
        }
        if (!secondaryText.isEmpty()) {
            output.writeString(2, secondaryText);
        }
        if (primaryTime != 0) {
            output.writeInt64(3, primaryTime);
        }
        if (!tertiaryText.isEmpty()) {
            output.writeString(4, tertiaryText);
        }
        if (tertiaryTime != 0) {
            output.writeInt64(5, tertiaryTime);
        }
        if (secondaryTime != 0) {
            output.writeInt64(6, secondaryTime);
        }
        if (!quaternaryText.isEmpty()) {
            output.writeString(7, quaternaryText);
        }
        if (!quinaryText.isEmpty()) {
            output.writeString(8, quinaryText);
        }
        if (!senaryText.isEmpty()) {
            output.writeString(9, senaryText);
        }
        if (!septenaryText.isEmpty()) {
            output.writeString(10, septenaryText);
        }
        if (!octonaryText.isEmpty()) {
            output.writeString(11, octonaryText);
        }
        if (numericValue != 0) {
            output.writeInt32(12, numericValue);
        }
        // Each element is written as its own length-delimited field 13, in list order.
        for (ValueMessage item : items) {
            output.writeMessage(13, item);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // Size is memoized with -1 meaning not yet computed; nothing here resets the cache, so it
        // assumes fields do not change after the first call.
        int size = memoizedSerializedSize;
        if (size != -1) return size;
        size = 0;
        // Each term mirrors a writeTo branch, e.g. primaryText "abc" adds 1 tag byte + 1 length
        // byte + 3 bytes = 5.
        if (!primaryText.isEmpty()) {
            size += CodedOutputStream.computeStringSize(1, primaryText);
        }
        if (!secondaryText.isEmpty()) {
            size += CodedOutputStream.computeStringSize(2, secondaryText);
        }
        if (primaryTime != 0) {
            size += CodedOutputStream.computeInt64Size(3, primaryTime);
        }
        if (!tertiaryText.isEmpty()) {
            size += CodedOutputStream.computeStringSize(4, tertiaryText);
        }
        if (tertiaryTime != 0) {
            size += CodedOutputStream.computeInt64Size(5, tertiaryTime);
        }
        if (secondaryTime != 0) {
            size += CodedOutputStream.computeInt64Size(6, secondaryTime);
        }
        if (!quaternaryText.isEmpty()) {
            size += CodedOutputStream.computeStringSize(7, quaternaryText);
        }
        if (!quinaryText.isEmpty()) {
            size += CodedOutputStream.computeStringSize(8, quinaryText);
        }
        if (!senaryText.isEmpty()) {
            size += CodedOutputStream.computeStringSize(9, senaryText);
        }
        if (!septenaryText.isEmpty()) {
            size += CodedOutputStream.computeStringSize(10, septenaryText);
        }
        if (!octonaryText.isEmpty()) {
            size += CodedOutputStream.computeStringSize(11, octonaryText);
        }
        if (numericValue != 0) {
            size += CodedOutputStream.computeInt32Size(12, numericValue);
        }
        // Each element adds its tag, its length prefix and the element's own size.
        for (ValueMessage item : items) {
            size += CodedOutputStream.computeMessageSize(13, item);
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

}
