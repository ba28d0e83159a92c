/*
 * Represents a protobuf-lite message with two double fields and serializes, parses and merges it
 * through the GeneratedMessageLite runtime. Instances come only from the runtime or the nested
 * builder. The builder's setters replace the shared default with a private copy before calling the
 * private field setters. getSerializedSize() and writeTo() both leave out fields equal to 0.0.
 * dynamicMethod() answers the runtime's requests: creating instances, merging from another message
 * or a stream, and supplying a lazily built parser.
 */
package app.proto.location;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Field 1 is latitude and field 2 is longitude, both doubles. getSerializedSize(), writeTo() and
 * the tags in dynamicMethod() must agree on them.
 */
public final class Coordinates extends GeneratedMessageLite<Coordinates, Coordinates.CoordinatesBuilder> implements MessageLiteOrBuilder {
    private static final Coordinates DEFAULT_INSTANCE;
    /**
     * Built on the first GET_PARSER request. Being volatile, together with the lock in
     * dynamicMethod(), lets later calls read it without locking.
     */
    private static volatile Parser<Coordinates> parser;
    /**
     * Both fields start at 0.0, which is also the value treated as unset when serializing and
     * merging.
     */
    private double latitude_;
    private double longitude_;

    public static final class CoordinatesBuilder extends GeneratedMessageLite.Builder<Coordinates, CoordinatesBuilder> implements MessageLiteOrBuilder {
        private CoordinatesBuilder() {
            // The builder starts from the immutable default. copyOnWrite() in each setter swaps in
            // a private copy before the first write.
            super(Coordinates.DEFAULT_INSTANCE);
        }

        /**
         * Each setter calls copyOnWrite() before writing to the instance held in instance. New
         * setters should keep that order.
         */
        public CoordinatesBuilder setLatitude(double latitude) {
            copyOnWrite();
            ((Coordinates) instance).setLatitude(latitude);
            return this;
        }

        public CoordinatesBuilder setLongitude(double longitude) {
            copyOnWrite();
            ((Coordinates) instance).setLongitude(longitude);
            return this;
        }
    }

    static {
        Coordinates coordinates = new Coordinates();
        DEFAULT_INSTANCE = coordinates;
        // Freezing the default lets every builder and every getDefaultInstance() caller share it.
        coordinates.makeImmutable();
    }

    private Coordinates() {
    }

    public static Coordinates getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static CoordinatesBuilder newBuilder() {
        // Each call returns a fresh builder seeded from DEFAULT_INSTANCE.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Parser<Coordinates> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * The setters are private, so only the builder, working on its copied instance, can change a
     * message's fields.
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
    public int getSerializedSize() {
        // -1 marks the size as not yet computed. After the first call, the cached value is
        // returned without checking the fields again.
        int i = this.memoizedSerializedSize;
        if (i != -1) {
            return i;
        }
        double value = this.latitude_;
        // Each non-zero double costs 9 bytes: a one-byte tag plus eight fixed bytes. So latitude
        // 52.1 with longitude 4.3 gives 18, and both at 0.0 gives 0. Negative zero compares equal
        // to 0.0, so it is also left out.
        int size = value != 0.0d ? 0 + CodedOutputStream.computeDoubleSize(1, value) : 0;
        value = this.longitude_;
        if (value != 0.0d) {
            size += CodedOutputStream.computeDoubleSize(2, value);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        double value = this.latitude_;
        // Same zero test as in getSerializedSize(). Both must skip the same fields, or the size and the bytes
        // written will differ.
        if (value != 0.0d) {
            output.writeDouble(1, value);
        }
        value = this.longitude_;
        if (value != 0.0d) {
            output.writeDouble(2, value);
        }
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object firstArg, Object secondArg) {
        // This is the single entry point the runtime uses to create, merge, parse and find the
        // parser. What firstArg and secondArg hold depends on the case.
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Coordinates();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new CoordinatesBuilder();
            case VISIT:
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) firstArg;
                Coordinates other = (Coordinates) secondArg;
                // The visitor gets each side's value together with whether it differs from 0.0.
                // This lets a merge keep this message's value when the other side is 0.0.
                this.latitude_ = visitor.visitDouble(this.latitude_ != 0.0d, this.latitude_, other.latitude_ != 0.0d, other.latitude_);
                this.longitude_ = visitor.visitDouble(this.longitude_ != 0.0d, this.longitude_, other.longitude_ != 0.0d, other.longitude_);
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    return this;
                }
                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) firstArg;
                ExtensionRegistryLite registry = (ExtensionRegistryLite) secondArg;
                boolean done = false;
                while (!done) {
                    try {
                        // Tags: 9 = latitude, 17 = longitude; 0 ends the stream.
                        int tag = input.readTag();
                        if (tag != 0) {
                            // Tag 9 is field 1 shifted left three bits plus wire type 1, a fixed
                            // 64-bit value; 17 is field 2 built the same way. A repeated tag
                            // overwrites the earlier value.
                            if (tag == 9) {
                                this.latitude_ = input.readDouble();
                                continue;
                            } else if (tag == 17) {
                                this.longitude_ = input.readDouble();
                                continue;
                            } else if (input.skipField(tag)) {
                                continue;
                            }
                        }
                        done = true;
                    } catch (InvalidProtocolBufferException e) {
                        // The partly filled message is attached to the exception before it is
                        // wrapped in an unchecked RuntimeException.
                        e.setUnfinishedMessage(this);
                        throw new RuntimeException(e);
                    } catch (IOException ioEx) {
                        InvalidProtocolBufferException wrapped = new InvalidProtocolBufferException(ioEx.getMessage());
                        wrapped.setUnfinishedMessage(this);
                        throw new RuntimeException(wrapped);
                    } catch (Throwable th) {
                        throw th;
                    }
                }
            // When the loop ends, control falls through from MERGE_FROM_STREAM into this case and
            // leaves the switch, so both paths return DEFAULT_INSTANCE.
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // Double-checked locking: the second null test inside the lock stops two threads
                // from each creating a parser.
                if (parser == null) {
                    synchronized (Coordinates.class) {
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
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
