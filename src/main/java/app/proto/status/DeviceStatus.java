package app.proto.status;

import b.a.f.l;
import b.a.f.o;
import b.a.f.p;
import b.a.f.w;
import b.a.f.z;

import java.io.IOException;

/**
 * Field numbers are 1 for code, 2 for name and 3 for the repeated items. d(), h() and the tag
 * checks in p() must all agree on them.
 */
public final class DeviceStatus extends l<DeviceStatus, DeviceStatus.DeviceStatusBuilder> implements w {
    private static final DeviceStatus DEFAULT_INSTANCE;
    /**
     * Volatile so that the double-checked creation in GET_PARSER hands a fully built parser to
     * other threads.
     */
    private static volatile z<DeviceStatus> parser;
    private int bitField;
    private int code_;
    private o.c_2<b.a.f.d_2> items_ = l.r();
    private String name_ = "";

    public static final class DeviceStatusBuilder extends l.b_2<DeviceStatus, DeviceStatusBuilder> implements w {
        private DeviceStatusBuilder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        DeviceStatus deviceStatus = new DeviceStatus();
        DEFAULT_INSTANCE = deviceStatus;
        deviceStatus.x();
    }

    private DeviceStatus() {
    }

    public static DeviceStatus getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static z<DeviceStatus> parser() {
        return DEFAULT_INSTANCE.j();
    }

    public int getCode() {
        return this.code_;
    }

    public String getName() {
        return this.name_;
    }

    @Override
    public int d() {
        // A value of -1 in d means the size has not been computed yet. The result is cached there
        // and nothing in this class clears it, so a later field change would leave it stale.
        int i = this.d;
        if (i != -1) {
            return i;
        }
        i = 0;
        // Default values (code 0 and an empty name) are left out here and in h(). Both methods
        // must skip exactly the same fields, or the computed size will not match the bytes
        // written.
        int size = this.code_ != 0 ? b.a.f.h.r(1, this.code_) + 0 : 0;
        if (!this.name_.isEmpty()) {
            size += b.a.f.h.E(2, getName());
        }
        while (i < this.items_.size()) {
            size += b.a.f.h.x(3, this.items_.get(i));
            i++;
        }
        this.d = size;
        return size;
    }

    @Override
    public void h(b.a.f.h output) throws IOException {
        if (this.code_ != 0) {
            output.i0(1, this.code_);
        }
        if (!this.name_.isEmpty()) {
            output.s0(2, getName());
        }
        // Each item is written as its own field-3 entry, in list order. An empty list writes
        // nothing.
        for (int i = 0; i < this.items_.size(); i++) {
            output.m0(3, this.items_.get(i));
        }
    }

    @Override
    protected final Object p(l.i method, Object firstArg, Object secondArg) {
        boolean done = false;
        b.a.f.g input;
        p e;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new DeviceStatus();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                this.items_.H();
                return null;
            case NEW_BUILDER:
                return new DeviceStatusBuilder();
            case VISIT:
                l.j visitor = (l.j) firstArg;
                DeviceStatus other = (DeviceStatus) secondArg;
                // Each scalar is passed together with a flag that says whether that side holds a
                // non-default value.
                this.code_ = visitor.q(this.code_ != 0, this.code_, other.code_ != 0, other.code_);
                this.name_ = visitor.c(!this.name_.isEmpty(), this.name_, !other.name_.isEmpty(), other.name_);
                this.items_ = visitor.k(this.items_, other.items_);
                if (visitor == l.h.a) {
                    this.bitField |= other.bitField;
                }
                return this;
            case MERGE_FROM_STREAM:
                input = (b.a.f.g) firstArg;
                b.a.f.j registry = (b.a.f.j) secondArg;
                while (!done) {
                    try {
                        // Tags: 8 = code, 18 = name, 26 = one item; 0 ends the stream.
                        int tag = input.J();
                        // A tag is the field number times 8 plus the wire type. So 8 is field 1 as
                        // a varint, and 18 and 26 are fields 2 and 3 as length-delimited.
                        if (tag != 0) {
                            if (tag == 8) {
                                // A repeated code or name tag overwrites the earlier value, so the
                                // last one in the stream wins.
                                this.code_ = input.s();
                                continue;
                            } else if (tag == 18) {
                                this.name_ = input.I();
                                continue;
                            } else if (tag == 26) {
                                if (!this.items_.O0()) {
                                    this.items_ = l.z(this.items_);
                                }
                                // Each tag 26 appends one item, so duplicates are kept and the
                                // order follows the stream.
                                this.items_.add(input.u(b.a.f.d_2.N(), registry));
                                continue;
                            } else if (input.P(tag)) {
                                continue;
                            }
                        }
                        done = true;
                    } catch (p ex) {
                        ex.h(this);
                        throw new RuntimeException(ex);
                    } catch (IOException ioEx) {
                        // An IOException becomes a p carrying the same message and gets h(this)
                        // like a thrown p, then is wrapped as unchecked.
                        e = new p(ioEx.getMessage());
                        e.h(this);
                        throw new RuntimeException(e);
                    } catch (Throwable th) {
                        throw th;
                    }
                }
                break;
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                if (parser == null) {
                    synchronized (DeviceStatus.class) {
                        if (parser == null) {
                            parser = new l.c_2<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
        // Reached both after a finished merge and for GET_DEFAULT_INSTANCE.
        return DEFAULT_INSTANCE;
    }
}
