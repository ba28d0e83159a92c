package app.proto.location;

import b.a.f.l;
import b.a.f.p;
import b.a.f.w;
import b.a.f.z;

import java.io.IOException;

/**
 * Field 1 is latitude and field 2 is longitude, both doubles. d(), h() and the tags in p() must
 * agree on them.
 */
public final class Coordinates extends l<Coordinates, Coordinates.CoordinatesBuilder> implements w {
    private static final Coordinates DEFAULT_INSTANCE;
    private static volatile z<Coordinates> parser;
    private double latitude_;
    private double longitude_;

    public static final class CoordinatesBuilder extends l.b_2<Coordinates, CoordinatesBuilder> implements w {
        private CoordinatesBuilder() {
            super(Coordinates.DEFAULT_INSTANCE);
        }

        /**
         * Each setter calls v() before writing to the instance held in c. New setters should keep
         * that order.
         */
        public CoordinatesBuilder setLatitude(double latitude) {
            v();
            ((Coordinates) c).setLatitude(latitude);
            return this;
        }

        public CoordinatesBuilder setLongitude(double longitude) {
            v();
            ((Coordinates) c).setLongitude(longitude);
            return this;
        }
    }

    static {
        Coordinates coordinates = new Coordinates();
        DEFAULT_INSTANCE = coordinates;
        coordinates.x();
    }

    private Coordinates() {
    }

    public static Coordinates getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static CoordinatesBuilder newBuilder() {
        return DEFAULT_INSTANCE.f();
    }

    public static z<Coordinates> parser() {
        return DEFAULT_INSTANCE.j();
    }

    /**
     * Private, so these fields change only through the builder.
     */
    private void setLatitude(double d) {
        this.latitude_ = d;
    }

    private void setLongitude(double d) {
        this.longitude_ = d;
    }

    public double getLatitude() {
        return this.latitude_;
    }

    public double getLongitude() {
        return this.longitude_;
    }

    @Override
    public int d() {
        int i = this.d;
        if (i != -1) {
            return i;
        }
        double value = this.latitude_;
        // Only values that compare unequal to 0.0 are counted or written. Since -0.0 == 0.0 in
        // Java, a negative zero is dropped and reads back as 0.0, while NaN is kept.
        int size = value != 0.0d ? 0 + b.a.f.h.j(1, value) : 0;
        value = this.longitude_;
        if (value != 0.0d) {
            size += b.a.f.h.j(2, value);
        }
        this.d = size;
        return size;
    }

    @Override
    public void h(b.a.f.h output) throws IOException {
        double value = this.latitude_;
        // Same zero test as in d(). Both must skip the same fields, or the size and the bytes
        // written will differ.
        if (value != 0.0d) {
            output.Y(1, value);
        }
        value = this.longitude_;
        if (value != 0.0d) {
            output.Y(2, value);
        }
    }

    @Override
    protected final Object p(l.i method, Object firstArg, Object secondArg) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Coordinates();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            // There are no list or message fields, so this case does no work.
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new CoordinatesBuilder();
            case VISIT:
                l.j visitor = (l.j) firstArg;
                Coordinates other = (Coordinates) secondArg;
                this.latitude_ = visitor.o(this.latitude_ != 0.0d, this.latitude_, other.latitude_ != 0.0d, other.latitude_);
                this.longitude_ = visitor.o(this.longitude_ != 0.0d, this.longitude_, other.longitude_ != 0.0d, other.longitude_);
                if (visitor == l.h.a) {
                    return this;
                }
                return this;
            case MERGE_FROM_STREAM:
                b.a.f.g input = (b.a.f.g) firstArg;
                b.a.f.j registry = (b.a.f.j) secondArg;
                boolean done = false;
                while (!done) {
                    try {
                        // Tags: 9 = latitude, 17 = longitude; 0 ends the stream.
                        int tag = input.J();
                        // 9 is field 1 times 8 plus wire type 1 (64-bit), and 17 is field 2
                        // encoded the same way. A repeated tag overwrites the earlier value, so
                        // the last one wins.
                        if (tag != 0) {
                            if (tag == 9) {
                                this.latitude_ = input.n();
                                continue;
                            } else if (tag == 17) {
                                this.longitude_ = input.n();
                                continue;
                            } else if (input.P(tag)) {
                                continue;
                            }
                        }
                        done = true;
                    } catch (p e) {
                        e.h(this);
                        throw new RuntimeException(e);
                    } catch (IOException ioEx) {
                        p wrapped = new p(ioEx.getMessage());
                        wrapped.h(this);
                        throw new RuntimeException(wrapped);
                    } catch (Throwable th) {
                        throw th;
                    }
                }
            // There is no break after the loop, so a finished merge falls through to here and
            // returns DEFAULT_INSTANCE. Inserting a case between the two would change that.
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // Double-checked on the volatile field so that only one parser is ever stored.
                if (parser == null) {
                    synchronized (Coordinates.class) {
                        if (parser == null) {
                            parser = new l.c_2<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
        return DEFAULT_INSTANCE;
    }
}
