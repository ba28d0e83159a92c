/*
 * Holds one timed action of a device profile and converts it to and from a seven-field
 * comma-separated line. toLine writes these fields in order: enabled, an "HDev-" profile tag,
 * type, value, a minute-precision UTC time, flag and extra. The String[] constructor reads the
 * same positions back and skips the tag at index 1.
 */
package app.api.site;

import java.util.Date;

public class DeviceAction {
  long timestamp;
  int actionType;
  boolean enabled;
  int extra;
  boolean flag;
  int value;

  public int getValue() {
    return value;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public int getActionType() {
    return actionType;
  }

  public String toLine(int profileIndex) {
    return (enabled ? "1" : "0") + ",HDev-" + profileIndex + "," + actionType + "," + value + "," + RecordFormat.formatCompact(new Date(timestamp)) + "," + (flag ? "1" : "0") + "," + extra;
  }


  public boolean isEnabled() {
    return enabled;
  }

  public void setValue(int value) {
    this.value = value;
  }

  public void setEnabled(boolean b) {
    this.enabled = b;
  }

  public void setTimestamp(long timeInMillis) {
    this.timestamp = timeInMillis;
  }

  public void setExtra(int i) {
    this.extra = i;
  }

  public void setFlag(boolean b) {
    this.flag = b;
  }

  public void setActionType(int count) {
    this.actionType = count;
  }

  /**
   * Expects at least seven fields, and non-numeric ones throw NumberFormatException. Enabled and
   * flag are true only when their field parses to 1. If the time text fails to parse, parseCompact
   * gives null and timestamp stays 0.
   */
  public DeviceAction(String[] fields) {
    enabled = Integer.parseInt(fields[0]) == 1;
    actionType = Integer.parseInt(fields[2]);
    value = Integer.parseInt(fields[3]);
    Date date = RecordFormat.parseCompact(fields[4]);
    try {
      timestamp = date.getTime();
    } catch (NullPointerException ignored) { }
    flag = Integer.parseInt(fields[5]) == 1;
    extra = Integer.parseInt(fields[6]);
  }

  /**
   * The Long timestamp is unboxed on assignment, so a null argument throws NullPointerException.
   */
  public DeviceAction(boolean enabled, int actionType, int value, Long timestamp, boolean flag, int extra) {
    this.enabled = enabled;
    this.timestamp = timestamp;
    this.actionType = actionType;
    this.value = value;
    this.flag = flag;
    this.extra = extra;
  }
}
