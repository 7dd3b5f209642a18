/*
 * Protocol Buffers lite message with a single string field, value, numbered 1. The library calls
 * dynamicMethod to create instances, to merge through a visitor and to read the field from a
 * stream. writeTo and getSerializedSize emit and measure the field, skipping it when empty.
 * RecordMessage reads its repeated field 13 through parser().
 */
package proto.model;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class ValueMessage extends
        GeneratedMessageLite<ValueMessage,
                ValueMessage.Builder> implements ValueMessageOrBuilder {
    private static final ValueMessage defaultInstance;
    /**
     * Returns the shared parser from the GET_PARSER case below, reached through the default
     * instance.
     */
    public static Parser<ValueMessage> parser() {
        return defaultInstance.getParserForType();
    }

    /**
     * Private, so instances come only from NEW_MUTABLE_INSTANCE or the static block.
     */
    private ValueMessage() { }

    public static final class Builder extends
            GeneratedMessageLite.Builder<ValueMessage, Builder> implements ValueMessageOrBuilder {
        private Builder() {
            super(defaultInstance);
        }



    }

    @Override
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg1, Object arg2) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new ValueMessage();
            }
            case IS_INITIALIZED: {
                return defaultInstance;
            }
            case MAKE_IMMUTABLE: {
                // No list fields, so there is nothing to freeze.
                return null;
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case VISIT: {
                GeneratedMessageLite.Visitor visitor =
                        (GeneratedMessageLite.Visitor) arg1;
                ValueMessage other =
                        (ValueMessage) arg2;
                // A merge keeps this value unless other's value is non-empty, e.g. "x" merged with
                // "" stays "x", and with "y" becomes "y".
                value = visitor.visitString(!value.isEmpty(), value,
                        !other.value.isEmpty(), other.value);
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input =
                        (CodedInputStream) arg1;
                ExtensionRegistryLite extensionRegistry =
                        (ExtensionRegistryLite) arg2;
                boolean done = false;
                while (!done) {
                    try {
                        // Only tag 10 (field 1, length-delimited) is read; other tags are skipped
                        // and discarded, and tag 0 ends the loop, which for a nested read is the
                        // length limit set by RecordMessage's readMessage.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                            }
                            case 10: {

                                // Invalid UTF-8 throws, and if the tag repeats the last occurrence
                                // wins.
                                value = input.readStringRequireUtf8();
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Wrapped unchecked with the partly read message attached, since
                        // dynamicMethod declares no checked exceptions.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
            }
            // Also reached by fall-through from MERGE_FROM_STREAM once its loop ends.
            case GET_DEFAULT_INSTANCE: {
                return defaultInstance;
            }
            case GET_PARSER: {
                // Double-checked locking on the volatile cache, so at most one parser is built.
                if (parserCache == null) {
                    synchronized (ValueMessage.class) {
                        if (parserCache == null) {
                            parserCache = new GeneratedMessageLite.DefaultInstanceBasedParser<
                                    ValueMessage>(defaultInstance);
                        }
                    }
                }
                return parserCache;
            }
        }
        throw new UnsupportedOperationException();
    }

    static {
        // Builds and freezes the shared default instance once at class load.
        defaultInstance = new ValueMessage();
        defaultInstance.makeImmutable();
    }

    private static volatile Parser<ValueMessage> parserCache;

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // An empty value writes nothing, so an empty message encodes to zero bytes plus any
        // unknown fields.
        if (!value.isEmpty()) {
            output.writeString(1, value);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        // -1 marks not yet computed and the first result is cached; e.g. value "ab" gives 1 tag
        // byte + 1 length byte + 2 = 4 bytes.
        if (size != -1) return size;
        size = 0;
        if (!value.isEmpty()) {
            size += CodedOutputStream.computeStringSize(1, value);
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    /**
     * Field 1; defaults to the empty string, which is also how an absent field reads back.
     */
    private String value = "";
}
