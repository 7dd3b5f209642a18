package com.google.firebase.remoteconfig.r;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class l extends GeneratedMessageLite<l, l.a_2> implements m {
    private static final l h = new l();
    private static volatile Parser<l> i;
    /**
     * Presence bits: 1 marks e, 2 marks f and 4 marks g. k(), i() and j() read them.
     */
    private int d;
    private int e;
    private long f;
    private String g = "";

    private l() {
    }

    public static Parser<l> m() {
        return h.getParserForType();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg, Object otherArg) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new l();
            case IS_INITIALIZED:
                return h;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new l.a_2();
            case VISIT:
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg;
                l other = (l) otherArg;
                // Each field is merged using both sides' presence bits.
                this.e = visitor.visitInt(this.k(), this.e, other.k(), other.e);
                this.f = visitor.visitLong(this.i(), this.f, other.i(), other.f);
                this.g = visitor.visitString(this.j(), this.g, other.j(), other.g);
                // The bits are OR-ed only for MergeFromVisitor.INSTANCE, so a field set on either side stays marked
                // after that merge.
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    this.d |= other.d;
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
                            if (tag == 8) {
                                this.d |= 1;
                                this.e = input.readInt32();
                            } else if (tag == 17) {
                                this.d |= 2;
                                this.f = input.readFixed64();
                            } else if (tag == 26) {
                                String value = input.readString();
                                this.d |= 4;
                                this.g = value;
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
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // Double-checked locking. i is volatile, so a parser built inside the lock is seen
                // complete by other threads.
                if (i == null) {
                    synchronized (l.class) {
                        if (i == null) {
                            i = new GeneratedMessageLite.DefaultInstanceBasedParser<>(h);
                        }
                    }
                }

                return i;
            default:
                throw new UnsupportedOperationException();
        }
        // Cases that break out of the switch return the shared instance h.
        return h;
    }

    public boolean i() {
        return (this.d & 2) == 2;
    }

    public boolean j() {
        return (this.d & 4) == 4;
    }

    public boolean k() {
        return (this.d & 1) == 1;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (k()) {
            output.writeInt32(1, e);
        }
        if (i()) {
            output.writeFixed64(2, f);
        }
        if (j()) {
            output.writeString(3, g);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;
        size = 0;
        if (k()) {
            size += CodedOutputStream.computeInt32Size(1, e);
        }
        if (i()) {
            size += CodedOutputStream.computeFixed64Size(2, f);
        }
        if (j()) {
            size += CodedOutputStream.computeStringSize(3, g);
        }
        size += unknownFields.getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    static {
        h.makeImmutable();
    }

    public static final class a_2 extends GeneratedMessageLite.Builder<l, l.a_2> implements m {
        private a_2() {
            super(l.h);
        }

    }
}
