/*
 * Stand-in for com.google.protobuf.Any of the lite well-known types (protolite-well-known-types, not
 * served here; protobuf-lite 3.0.1 itself has no Any): the message of a type URL (field 1) and the
 * packed message bytes (field 2), in protobuf-lite 3.0's message form, so that
 * app.proto.status.DeviceStatus can parse, merge and write its items.
 */
package com.google.protobuf;

import java.io.IOException;

/**
 * Unlike the lite Any, this one has no getters for the type URL or value, no static newBuilder or
 * parseFrom, and a Builder with no setters, so its two fields are filled only by parsing or
 * merging through dynamicMethod and are read only by writeTo.
 */
public final class Any extends GeneratedMessageLite<Any, Any.Builder> implements MessageLiteOrBuilder {
    private static final Any DEFAULT_INSTANCE;
    private static volatile Parser<Any> PARSER;
    private String typeUrl_ = "";
    private ByteString value_ = ByteString.EMPTY;

    public static final class Builder extends GeneratedMessageLite.Builder<Any, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }
    }

    static {
        DEFAULT_INSTANCE = new Any();
        DEFAULT_INSTANCE.makeImmutable();
    }

    private Any() {
    }

    public static Parser<Any> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    @Override
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (!typeUrl_.isEmpty()) {
            size += CodedOutputStream.computeStringSize(1, typeUrl_);
        }
        if (!value_.isEmpty()) {
            size += CodedOutputStream.computeBytesSize(2, value_);
        }
        memoizedSerializedSize = size;
        return size;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (!typeUrl_.isEmpty()) {
            output.writeString(1, typeUrl_);
        }
        if (!value_.isEmpty()) {
            output.writeBytes(2, value_);
        }
    }

    @Override
    protected Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new Any();
            case IS_INITIALIZED:
                return DEFAULT_INSTANCE;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                Visitor visitor = (Visitor) arg0;
                Any other = (Any) arg1;
                typeUrl_ = visitor.visitString(!typeUrl_.isEmpty(), typeUrl_, !other.typeUrl_.isEmpty(), other.typeUrl_);
                value_ = visitor.visitByteString(!value_.isEmpty(), value_, !other.value_.isEmpty(), other.value_);
                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        if (tag == 10) {
                            typeUrl_ = input.readStringRequireUtf8();
                        } else if (tag == 18) {
                            value_ = input.readBytes();
                        } else if (tag == 0 || !input.skipField(tag)) {
                            done = true;
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw new RuntimeException(e.setUnfinishedMessage(this));
                } catch (IOException e) {
                    throw new RuntimeException(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
                }
                return DEFAULT_INSTANCE;
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                if (PARSER == null) {
                    synchronized (Any.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
