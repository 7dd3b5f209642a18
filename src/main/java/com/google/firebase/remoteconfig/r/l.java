/*
 * Lite protocol buffer message with three optional fields: an int32 as field 1, a fixed64 as field
 * 2 and a string as field 3, whose presence is kept in bitField0. The runtime drives it through
 * dynamicMethod. Stream parsing sets a field and its bit together, merging combines fields through
 * a visitor, and the parser is built once from the shared immutable default instance. writeTo and
 * getSerializedSize both emit only marked fields, in field order, followed by any unknown fields
 * kept from parsing.
 */
package com.google.firebase.remoteconfig.r;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class l extends GeneratedMessageLite<l, l.Builder> implements m {
    /**
     * Shared prototype; the static block makes it immutable, and both the parser and Builder start
     * from it.
     */
    private static final l defaultInstance = new l();
    /**
     * Built lazily in the GET_PARSER case and then reused by every caller.
     */
    private static volatile Parser<l> parserCache;
    /**
     * Presence bits: 1 marks intValue, 2 marks longValue and 4 marks stringValue. k(), i() and j()
     * read them.
     */
    private int bitField0;
    private int intValue;
    private long longValue;
    private String stringValue = "";

    private l() {
    }

    /**
     * Returns the shared parser; in GeneratedMessageLite, getParserForType asks dynamicMethod for
     * GET_PARSER.
     */
    public static Parser<l> m() {
        return defaultInstance.getParserForType();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object otherArg) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new l();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new l.Builder();
            case VISIT:
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg;
                l other = (l) otherArg;
                // Each visit call receives the presence flag and value of both messages, so the
                // visitor decides per field which value wins.
                this.intValue = visitor.visitInt(this.k(), this.intValue, other.k(), other.intValue);
                this.longValue = visitor.visitLong(this.i(), this.longValue, other.i(), other.longValue);
                this.stringValue = visitor.visitString(this.j(), this.stringValue, other.j(), other.stringValue);
                // The bits are OR-ed only for MergeFromVisitor.INSTANCE, so a field set on either side stays marked
                // after that merge.
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    this.bitField0 |= other.bitField0;
                }

                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) otherArg;
                boolean done = false;

                while (!done) {
                    try {
                        // A tag of 0 ends the loop. An unrecognised tag ends it only when
                        // parseUnknownField(tag, input) returns false.
                        int tag = input.readTag();
                        if (tag != 0) {
                            // A tag is the field number shifted left by three plus the wire type:
                            // 8 is field 1 as varint (1<<3|0), 17 is field 2 as fixed64 (2<<3|1),
                            // and 26 is field 3 as length-delimited (3<<3|2).
                            if (tag == 8) {
                                this.bitField0 |= 1;
                                this.intValue = input.readInt32();
                            } else if (tag == 17) {
                                this.bitField0 |= 2;
                                this.longValue = input.readFixed64();
                            } else if (tag == 26) {
                                // The string is read before the bit is set, so a failed read
                                // leaves field 3 unmarked.
                                String value = input.readString();
                                this.bitField0 |= 4;
                                this.stringValue = value;
                            } else if (!this.parseUnknownField(tag, input)) {
                                done = true;
                            }
                        } else {
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException exception) {
                        exception.setUnfinishedMessage(this);
                        throw new RuntimeException(exception);
                    } catch (IOException exception) {
                        InvalidProtocolBufferException wrapped = new InvalidProtocolBufferException(exception.getMessage());
                        wrapped.setUnfinishedMessage(this);
                        throw new RuntimeException(wrapped);
                    }
                }
                break;
            // Breaks to the final return of defaultInstance.
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // Double-checked locking. parserCache is volatile, so a parser built inside the lock is
                // seen complete by other threads.
                if (parserCache == null) {
                    synchronized (l.class) {
                        if (parserCache == null) {
                            parserCache = new GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                        }
                    }
                }

                return parserCache;
            default:
                throw new UnsupportedOperationException();
        }
        // Cases that break out of the switch return the shared defaultInstance.
        return defaultInstance;
    }

    public boolean i() {
        return (this.bitField0 & 2) == 2;
    }

    public boolean j() {
        return (this.bitField0 & 4) == 4;
    }

    public boolean k() {
        return (this.bitField0 & 1) == 1;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (k()) {
            output.writeInt32(1, intValue);
        }
        if (i()) {
            output.writeFixed64(2, longValue);
        }
        if (j()) {
            output.writeString(3, stringValue);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // A memoizedSerializedSize of -1 means not yet computed; once set, the cached size is
        // returned without looking at the fields again.
        int size = memoizedSerializedSize;
        if (size != -1) return size;
        size = 0;
        // Example: with only field 2 set the size is 1 tag byte plus 8 fixed bytes, 9 bytes before
        // unknown fields.
        if (k()) {
            size += CodedOutputStream.computeInt32Size(1, intValue);
        }
        if (i()) {
            size += CodedOutputStream.computeFixed64Size(2, longValue);
        }
        if (j()) {
            size += CodedOutputStream.computeStringSize(3, stringValue);
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    static {
        defaultInstance.makeImmutable();
    }

    /**
     * Starts from the default instance; no field setters are declared here.
     */
    public static final class Builder extends GeneratedMessageLite.Builder<l, l.Builder> implements m {
        private Builder() {
            super(l.defaultInstance);
        }

    }
}
