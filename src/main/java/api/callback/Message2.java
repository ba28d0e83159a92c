package api.callback;

import app.api.site.RecordFormat;
import app.transport.WebSocketClient;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One protocol message, sent as a text frame. On the wire:
 * <pre>
 * PROTOCOL/VERSION ARGUMENT\r\n
 * Name: value\r\n        (one line per header, in order; a further line of a value starts with a space)
 * \r\n
 * body lines...
 * </pre>
 */
public final class Message2 implements WebSocketClient.Frame {
    private final String protocol;
    private final String version;
    private final String arguments;
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    private String body = "";

    public Message2(String protocol, String version, String arguments) {
        this.protocol = protocol;
        this.version = version;
        this.arguments = arguments;
    }

    /**
     * Parses the wire text of a message.
     *
     * @throws IllegalArgumentException if the first line is not "PROTOCOL/VERSION ARGUMENT"
     */
    public static Message2 parse(String text) {
        int end = text.indexOf('\n');
        String first = (end < 0 ? text : text.substring(0, end)).trim();
        int slash = first.indexOf('/');
        int space = first.indexOf(' ');
        if (slash <= 0 || space < slash) {
            throw new IllegalArgumentException("Not a message: " + first);
        }
        Message2 msg = new Message2(first.substring(0, slash), first.substring(slash + 1, space),
                first.substring(space + 1).trim());
        String last = null;
        while (end >= 0) {
            int start = end + 1;
            end = text.indexOf('\n', start);
            String line = (end < 0 ? text.substring(start) : text.substring(start, end));
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.isEmpty()) {
                msg.body = (end < 0) ? "" : text.substring(end + 1);
                break;
            }
            int colon = line.indexOf(':');
            if ((line.startsWith(" ") || line.startsWith("\t")) && last != null) {
                // a folded line goes on with the value of the header before it
                msg.headers.put(last, msg.headers.get(last) + "\n" + line.trim());
            } else if (colon > 0) {
                last = line.substring(0, colon).trim();
                msg.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return msg;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getArguments() {
        return arguments;
    }

    public LinkedHashMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * @return the header's value, or "" when the message has no such header
     */
    public String getHeader(String name) {
        String value = headers.get(name);
        return value == null ? "" : value;
    }

    /**
     * @return the comma-separated values of a header, each trimmed
     */
    public Iterable<String> getHeaderValues(String name) {
        List<String> values = new ArrayList<>();
        for (String v : getHeader(name).split(",")) {
            if (!v.trim().isEmpty()) {
                values.add(v.trim());
            }
        }
        return values;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body == null ? "" : body;
    }

    public String[] getBodyLines() {
        return body.isEmpty() ? new String[0] : body.split("\r?\n");
    }

    /**
     * @return the time in the SendTime header, or null when it is missing or unreadable
     */
    public Date getSendTime() {
        String sendTime = getHeader("SendTime");
        return sendTime.isEmpty() ? null : RecordFormat.parseIso(sendTime);
    }

    public String toWireString() {
        StringBuilder sb = new StringBuilder();
        sb.append(protocol).append('/').append(version).append(' ').append(arguments).append("\r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            // a value of several lines (Base64 text) is folded: each further line starts with a space
            sb.append(h.getKey()).append(": ").append(String.valueOf(h.getValue()).replace("\n", "\r\n ")).append("\r\n");
        }
        sb.append("\r\n").append(body);
        return sb.toString();
    }

    /** The first line and the message id, for log lines. */
    public String toSummary() {
        return protocol + "/" + version + " " + arguments + " [" + getHeader("MessageID") + "]";
    }

    @Override
    public byte getOpcode() {
        return 1;
    }

    @Override
    public byte[] getPayload() {
        return toWireString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return toSummary();
    }
}
