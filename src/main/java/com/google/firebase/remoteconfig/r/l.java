package com.google.firebase.remoteconfig.r;

import c.c.c.q;

import java.io.IOException;

public final class l extends c.c.c.i_2<l, l.a_2> implements m {
    private static final l h = new l();
    private static volatile q<l> i;
    /**
     * Presence bits: 1 marks e, 2 marks f and 4 marks g. k(), i() and j() read them.
     */
    private int d;
    private int e;
    private long f;
    private String g = "";

    private l() {
    }

    public static q<l> m() {
        return h.d();
    }

    @Override
    protected final Object a(c.c.c.i_2.j method, Object arg, Object otherArg) {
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
                c.c.c.i_2.k visitor = (c.c.c.i_2.k) arg;
                l other = (l) otherArg;
                // Each field is merged using both sides' presence bits.
                this.e = visitor.a(this.k(), this.e, other.k(), other.e);
                this.f = visitor.a(this.i(), this.f, other.i(), other.f);
                this.g = visitor.a(this.j(), this.g, other.j(), other.g);
                // The bits are OR-ed only for i_3.a, so a field set on either side stays marked
                // after that merge.
                if (visitor == c.c.c.i_2.i_3.a) {
                    this.d |= other.d;
                }

                return this;
            case MERGE_FROM_STREAM:
                c.c.c.e_2 input = (c.c.c.e_2) arg;
                c.c.c.g_2 extensionRegistry = (c.c.c.g_2) otherArg;
                boolean done = false;

                while (!done) {
                    try {
                        // A tag of 0 ends the loop. An unrecognised tag ends it only when a(tag,
                        // input) returns false.
                        int tag = input.q();
                        if (tag != 0) {
                            if (tag == 8) {
                                this.d |= 1;
                                this.e = input.g();
                            } else if (tag == 17) {
                                this.d |= 2;
                                this.f = input.f();
                            } else if (tag == 26) {
                                String value = input.o();
                                this.d |= 4;
                                this.g = value;
                            } else if (!this.a(tag, input)) {
                                done = true;
                            }
                        } else {
                            done = true;
                        }
                    } catch (c.c.c.k exception) {
                        exception.a(this);
                        throw new RuntimeException(exception);
                    } catch (IOException exception) {
                        c.c.c.k wrapped = new c.c.c.k(exception.getMessage());
                        wrapped.a(this);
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
                            i = new c.c.c.i_2.c_2<>(h);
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

    static {
        h.f();
    }

    public static final class a_2 extends c.c.c.i_2.b_2<l, l.a_2> implements m {
        private a_2() {
            super(l.h);
        }

    }
}
