/*
 * Static helpers for the site text format: argument checks, email comparison, UTC date formatting,
 * and splitting or joining comma-separated fields with backslash escapes. joinFields escapes
 * commas, backslashes and control characters so that splitFields can restore them.
 */
package app.api.site;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RecordFormat {
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
  /**
   * Both formatters work in UTC. The compact one keeps only minutes, so seconds are lost on a
   * round trip.
   */
  private static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
  private static final SimpleDateFormat COMPACT_FORMAT;

  static {
    ISO_FORMAT.setTimeZone(UTC);
    COMPACT_FORMAT = new SimpleDateFormat("yyyyMMddHHmm");
    COMPACT_FORMAT.setTimeZone(UTC);
  }

  public RecordFormat() { }

  public static void requireNotBlank(String value, String name) {
    if (value == null)
      throw new IllegalArgumentException(name + " cannot be null");
    if (value.length() == 0)
      throw new IllegalArgumentException(name + " cannot be zero-length");
    if (value.trim().length() == 0)
      throw new IllegalArgumentException(name + " cannot be all whitespace");
  }

  public static void requireNotNull(Object value, String name) {
    if (value == null)
      throw new IllegalArgumentException(name + " cannot be null");
  }

  public static boolean isSameEmail(String a, String b) {
    if (a == null || b == null)
      return false;
    int atIndexA = a.indexOf('@');
    int atIndexB = b.indexOf('@');
    return atIndexA >= 0
            && atIndexB >= 0
            && a.substring(0, atIndexA).equals(b.substring(0, atIndexB))
            && a.substring(atIndexA).equalsIgnoreCase(b.substring(atIndexB));
  }

  public static String[] splitFields(String recordLine) {
    return splitFields(recordLine, Integer.MAX_VALUE);
  }

  /**
   * Splits on unescaped commas. After a backslash the next character is taken literally unless it
   * is b, f, n, r or t. Once limit - 1 fields are collected, the rest of the line is added raw,
   * still escaped: ("a,b\\,c", 2) gives "a" and "b\\,c". A limit of 1 never triggers.
   */
  public static String[] splitFields(String recordLine, int limit) {
    ArrayList<String> fields = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean escaped = false;
    // set after an unescaped comma, cleared by the next plain character
    boolean afterComma = false;
    int index = 0;
    while (index < recordLine.length()) {
      char ch = recordLine.charAt(index++);
      if (escaped) {
        switch (ch) {
          case 'b':
            ch = '\b';
            break;
          case 'f':
            ch = '\f';
            break;
          case 'n':
            ch = '\n';
            break;
          case 'r':
            ch = '\r';
            break;
          case 't':
            ch = '\t';
            break;
        }
        current.append(ch);
        escaped = false;
      } else if (ch == '\\') {
        escaped = true;
      } else if (ch == ',') {
        fields.add(current.toString());
        current.setLength(0);
        if (fields.size() == limit - 1) {
          fields.add(recordLine.substring(index));
          return fields.toArray(new String[fields.size()]);
        }
        afterComma = true;
      } else {
        current.append(ch);
        afterComma = false;
      }
    }
    // Keeps a trailing empty field: "a,b," gives three fields, while "" gives none.
    if (current.length() > 0 || afterComma) {
      fields.add(current.toString());
    }
    return fields.toArray(new String[fields.size()]);
  }

  public static String formatCompact(Date timestamp) {
    return COMPACT_FORMAT.format(timestamp);
  }

  /**
   * Returns null on any failure, null text included.
   */
  public static Date parseCompact(String timestamp) {
    try {
      return COMPACT_FORMAT.parse(timestamp);
    } catch (Exception ignored) {
      return null;
    }
  }

  public static String nowIso() {
    Calendar cal = Calendar.getInstance(UTC);
    return formatIso(cal.getTime());
  }

  public static String formatIso(Date timestamp) {
    return ISO_FORMAT.format(timestamp);
  }

  /**
   * Only a ParseException is turned into null.
   */
  public static Date parseIso(String textualTimestamp) {
    try {
      return ISO_FORMAT.parse(textualTimestamp);
    } catch (ParseException ex) {
      return null;
    }
  }

  public static boolean parseBoolean(String value) {
    return value != null && value.equalsIgnoreCase("true");
  }

  /**
   * Gives midnight of the current UTC day in epoch milliseconds.
   */
  public static long startOfDayMillis() {
    Calendar current = Calendar.getInstance(UTC);
    current.set(Calendar.HOUR_OF_DAY, 0);
    current.set(Calendar.MINUTE, 0);
    current.set(Calendar.SECOND, 0);
    current.set(Calendar.MILLISECOND, 0);
    return current.getTimeInMillis();
  }

  /**
   * Stops at the first null field and drops any later entries; empty strings still add a
   * separator.
   */
  public static String joinFields(String[] fields) {
    StringBuilder record = new StringBuilder();
    int count = 0;
    for (String field : fields) {
      if (field == null)
        break;
      if (count++ > 0) {
        record.append(',');
      }
      for (int i = 0; i < field.length(); ++i) {
        char ch = field.charAt(i);
        boolean escaped = false;
        switch (ch) {
          // Commas and backslashes keep their character after the added backslash. Control
          // characters are replaced by their letter, so a newline becomes \ followed by n.
          case ',':
          case '\\':
            escaped = true;
            break;
          case '\b':
            ch = 'b';
            escaped = true;
            break;
          case '\f':
            ch = 'f';
            escaped = true;
            break;
          case '\n':
            ch = 'n';
            escaped = true;
            break;
          case '\r':
            ch = 'r';
            escaped = true;
            break;
          case '\t':
            ch = 't';
            escaped = true;
            break;
        }
        if (escaped) {
          record.append('\\');
        }
        record.append(ch);
      }
    }
    return record.toString();
  }

  public static String formatBoolean(boolean value) {
    return value ? "true" : "false";
  }
}
