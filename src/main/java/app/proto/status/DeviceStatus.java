/*
 * Represents a protobuf-lite message holding an int code, a string name and a repeated list of Any
 * items. It serializes, parses and merges them through the GeneratedMessageLite runtime. The
 * static block creates an immutable default that getDefaultInstance(), the builder and the parser
 * all start from. getSerializedSize() and writeTo() walk the fields in number order, leaving out
 * code 0 and an empty name but writing every item. dynamicMethod() answers the runtime's requests,
 * appending parsed items to a list copied on first use and building the parser lazily.
 */
package app.proto.status;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Any;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Field numbers are 1 for code, 2 for name and 3 for the repeated items. getSerializedSize(),
 * writeTo() and the tag checks in dynamicMethod() must all agree on them.
 */
public final class DeviceStatus extends GeneratedMessageLite<DeviceStatus, DeviceStatus.DeviceStatusBuilder> implements MessageLiteOrBuilder {
    private static final DeviceStatus DEFAULT_INSTANCE;
    private static volatile Parser<DeviceStatus> parser;
    /**
     * Changed only during a VISIT merge, where the other message's value is OR-ed in.
     */
    private int bitField;
    private int code_;
    /**
     * Starts as the shared empty list, which cannot be modified. Stream parsing replaces it with a
     * mutable copy before the first add.
     */
    private Internal.ProtobufList<Any> items_ = emptyProtobufList();
    private String name_ = "";

    public static final class DeviceStatusBuilder extends GeneratedMessageLite.Builder<DeviceStatus, DeviceStatusBuilder> implements MessageLiteOrBuilder {
        private DeviceStatusBuilder() {
            // The builder declares no setters of its own and starts from the frozen default.
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        DeviceStatus deviceStatus = new DeviceStatus();
        DEFAULT_INSTANCE = deviceStatus;
        // makeImmutable() reaches the MAKE_IMMUTABLE case, which freezes items_ so the shared
        // default's list cannot grow.
        deviceStatus.makeImmutable();
    }

    private DeviceStatus() {
    }

    public static DeviceStatus getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<DeviceStatus> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public int getCode() {
        return this.code_;
    }

    public String getName() {
        return this.name_;
    }

    @Override
    public int getSerializedSize() {
        // A value of -1 in memoizedSerializedSize means the size has not been computed yet. The
        // result is cached there and nothing in this class clears it, so a later field change
        // would leave it stale.
        int i = this.memoizedSerializedSize;
        if (i != -1) {
            return i;
        }
        // After the cache check, i is reused as the index over items_.
        i = 0;
        // Default values (code 0 and an empty name) are left out here and in writeTo(). Both
        // methods must skip exactly the same fields, or the computed size will not match the
        // bytes written.
        int size = this.code_ != 0 ? CodedOutputStream.computeInt32Size(1, this.code_) + 0 : 0;
        if (!this.name_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(2, getName());
        }
        while (i < this.items_.size()) {
            // Each item adds a tag, a length prefix and its own serialized size. Items are never
            // skipped, not even empty ones.
            size += CodedOutputStream.computeMessageSize(3, this.items_.get(i));
            i++;
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (this.code_ != 0) {
            output.writeInt32(1, this.code_);
        }
        if (!this.name_.isEmpty()) {
            output.writeString(2, getName());
        }
        // Items are written in list order as separate field-3 records, the same order in which
        // stream parsing appended them.
        for (int i = 0; i < this.items_.size(); i++) {
            output.writeMessage(3, this.items_.get(i));
        }
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object firstArg, Object secondArg) {
        boolean done = false;
        CodedInputStream input;
        InvalidProtocolBufferException e;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new DeviceStatus();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                // Only the list needs freezing here, because code_ and name_ are written only
                // inside this class.
                this.items_.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new DeviceStatusBuilder();
            case VISIT:
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) firstArg;
                DeviceStatus other = (DeviceStatus) secondArg;
                this.code_ = visitor.visitInt(this.code_ != 0, this.code_, other.code_ != 0, other.code_);
                // The name counts as set only when non-empty, and the code only when non-zero.
                // These are the same tests that serialization uses.
                this.name_ = visitor.visitString(!this.name_.isEmpty(), this.name_, !other.name_.isEmpty(), other.name_);
                this.items_ = visitor.visitList(this.items_, other.items_);
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    this.bitField |= other.bitField;
                }
                return this;
            case MERGE_FROM_STREAM:
                input = (CodedInputStream) firstArg;
                ExtensionRegistryLite registry = (ExtensionRegistryLite) secondArg;
                while (!done) {
                    try {
                        // Tags: 8 = code, 18 = name, 26 = one item; 0 ends the stream.
                        int tag = input.readTag();
                        if (tag != 0) {
                            // Tag 8 is field 1 with wire type 0 (varint); 18 and 26 are fields 2
                            // and 3 with wire type 2 (length-delimited). A repeated code or name
                            // tag overwrites the earlier value, while each 26 tag appends one more
                            // item.
                            if (tag == 8) {
                                this.code_ = input.readInt32();
                                continue;
                            } else if (tag == 18) {
                                // Bytes that are not valid UTF-8 throw
                                // InvalidProtocolBufferException, which the catch below reports
                                // with the partly filled message attached.
                                this.name_ = input.readStringRequireUtf8();
                                continue;
                            } else if (tag == 26) {
                                if (!this.items_.isModifiable()) {
                                    this.items_ = mutableCopy(this.items_);
                                }
                                // Each item is parsed as an Any, using the registry passed in
                                // secondArg.
                                this.items_.add(input.readMessage(Any.parser(), registry));
                                continue;
                            } else if (input.skipField(tag)) {
                                continue;
                            }
                        }
                        // Tag 0 marks the end of input. skipField() returning false, as it does
                        // for an end-group tag, also stops the loop.
                        done = true;
                    } catch (InvalidProtocolBufferException ex) {
                        ex.setUnfinishedMessage(this);
                        throw new RuntimeException(ex);
                    } catch (IOException ioEx) {
                        // An IOException becomes an InvalidProtocolBufferException carrying the same message and gets
                        // setUnfinishedMessage(this) like a thrown one, then is wrapped as unchecked.
                        e = new InvalidProtocolBufferException(ioEx.getMessage());
                        e.setUnfinishedMessage(this);
                        throw new RuntimeException(e);
                    } catch (Throwable th) {
                        throw th;
                    }
                }
                // After a complete parse the switch exits and DEFAULT_INSTANCE is returned, while
                // the parsed values stay in this instance.
                break;
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // Double-checked locking on the class: the volatile field is read without the
                // lock, and the second test stops two threads from each creating a parser.
                if (parser == null) {
                    synchronized (DeviceStatus.class) {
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
