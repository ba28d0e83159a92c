/*
 * Checks that a Message2 built in code comes back the same after being formatted to its wire
 * payload and parsed again. Its protocol, arguments, headers in their order and body lines must
 * all match. Text without a message line must be refused.
 */
package api.callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class Message2Test {

    @Test
    public void headersAndBodySurviveFormatAndParse() {
        Message2 sent = new Message2("ERP", "1.0", "HISTORY");
        sent.getHeaders().put("SendingDeviceID", "H/0A6F3C4B-0000-4000-8000-000000000001");
        sent.getHeaders().put("SubDev-GDO", "Open_B:true, Open_P:100");
        // This header value holds line breaks, which must come back unchanged after the round
        // trip.
        sent.getHeaders().put("Img-0", "S,site-image,/9j/4AAQ\nSkZJRg==\n");
        sent.setBody("1,2024-01-01T10:00:00.000Z,U,ACP/1.0,E.OPEN,app,\r\n2,2024-01-01T10:01:00.000Z,U,ACP/1.0,E.CLOSE,app,");

        Message2 got = Message2.parse(new String(sent.getPayload(), StandardCharsets.UTF_8));

        assertEquals("ERP", got.getProtocol());
        assertEquals("HISTORY", got.getArguments());
        // Entry lists are compared rather than maps, so the headers must also come back in the
        // same order.
        assertEquals(new ArrayList<>(sent.getHeaders().entrySet()), new ArrayList<>(got.getHeaders().entrySet()));
        // A header that is absent reads as an empty string, not null.
        assertEquals("", got.getHeader("Missing"));
        List<String> values = new ArrayList<>();
        // The value "Open_B:true, Open_P:100" is split at its comma, and the space after the comma
        // is not kept in the second value.
        got.getHeaderValues("SubDev-GDO").forEach(values::add);
        assertEquals(List.of("Open_B:true", "Open_P:100"), values);
        assertArrayEquals(sent.getBodyLines(), got.getBodyLines());
        assertEquals(2, got.getBodyLines().length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void textWithoutAMessageLineIsRefused() {
        // A first line that is not a message line makes parse throw IllegalArgumentException.
        Message2.parse("hello there\r\n\r\n");
    }
}
