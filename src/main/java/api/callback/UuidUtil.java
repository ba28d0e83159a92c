package api.callback;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Class that provides static methods to convert a string or bytes to a
 * name-based UUID string (SHA-1 over a namespace salt and the input).
 */
public final class UuidUtil {
    private static final byte[] namespaceSalt = {
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
    };

    /**
     * Convert a string to a name-based UUID.
     * The format is uppercase hex: XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX
     *
     * @param str   input
     * @return the UUID
     */
    public static String nameToUuid(String str) {
        byte[] inputBytes = str.getBytes(Charset.forName("UTF-8"));
        return bytesToUuid(inputBytes);
    }

    /**
     * Convert an array of bytes to a name-based UUID.
     * The format is uppercase hex: XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX
     *
     * @param bytes  input
     * @return "???" if no crypto, otherwise the UUID
     */
    public static String bytesToUuid(byte[] bytes) {
        byte[] input = new byte[namespaceSalt.length + bytes.length];
        System.arraycopy(namespaceSalt, 0, input, 0, namespaceSalt.length);
        System.arraycopy(bytes, 0, input, namespaceSalt.length, bytes.length);
        MessageDigest sha1 = null;

        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            return "???"; // the Java platform requires SHA-1.
        }
        sha1.update(input);
        byte[] uuidBytes = sha1.digest();
        uuidBytes[7] = (byte)((uuidBytes[7] & (byte)0xf0) | (byte)0x50); // keep high 4 bits, set version bits 0x50
        uuidBytes[8] = (byte)((uuidBytes[8] & (byte)0xc0) | (byte)0x80); // keep high 2 bits, set variant bit 0x80
        String format = "%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X";
        return String.format(format,
                uuidBytes[0], uuidBytes[1], uuidBytes[2], uuidBytes[3],
                uuidBytes[4], uuidBytes[5], uuidBytes[6], uuidBytes[7],
                uuidBytes[8], uuidBytes[9], uuidBytes[10], uuidBytes[11],
                uuidBytes[12], uuidBytes[13], uuidBytes[14], uuidBytes[15]);
    }
}
