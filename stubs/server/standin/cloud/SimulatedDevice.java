/*
 * Stand-in for a garage door, gate or light device reached through the cloud server: not a real
 * device. It keeps the state of its sub-devices, changes it when operated (a door or gate moves in
 * steps, a light switches or dims) and records each operation for ERP history. Its callers hold
 * the server's lock.
 */
package standin.cloud;

import app.api.site.RecordFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SimulatedDevice {
    /** How far a door or gate moves per step, in percent. */
    static final int STEP_PERCENT = 50;

    final String guid;
    /** The DEVICE_DETAILS headers from the seed data (ProfileID, SerialNumber, ...). */
    final Map<String, String> details = new LinkedHashMap<>();
    /** Attribute name to value, per sub-device tag, in the order of the device's configuration. */
    final Map<String, LinkedHashMap<String, String>> subDevices = new LinkedHashMap<>();
    private final Map<String, Integer> targets = new LinkedHashMap<>();
    private final Map<String, String> operators = new LinkedHashMap<>();
    /** ERP history lines, newest first. */
    private final List<String> history = new ArrayList<>();
    /**
     * Each device's serial number of its reports and number of its events, by GUID: they go on from
     * one start of the stand-in to the next in a run, as a device's counts never start again (the
     * app keeps the numbers it has handled).
     */
    private static final Map<String, long[]> COUNTS = new HashMap<>();
    private final long[] counts;

    SimulatedDevice(String guid) {
        this.guid = guid.toUpperCase();
        counts = COUNTS.computeIfAbsent(this.guid, g -> new long[2]);
    }

    /** Reads "Open_P:0, VcnMode_B:false" into a sub-device's attributes. */
    void addSubDevice(String tag, String attributes) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (String pair : attributes.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                values.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
            }
        }
        subDevices.put(tag, values);
    }

    /** The configuration the device reports, e.g. "GDO,Light". */
    String config() {
        return String.join(",", subDevices.keySet());
    }

    static String attributes(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    /** The type word of a tag: "GDO" for "GDO" or "1.GDO.1". */
    static String type(String tag) {
        for (String part : tag.split("\\.")) {
            if (!part.isEmpty() && !Character.isDigit(part.charAt(0))) {
                return part;
            }
        }
        return tag;
    }

    private static boolean moves(String type) {
        return type.equals("GDO") || type.equals("Gate") || type.equals("DSwing");
    }

    private static boolean switches(String type) {
        return type.equals("Light") || type.equals("Outlet") || type.equals("Aux");
    }

    private int position(Map<String, String> values) {
        for (String name : new String[] {"Open_P", "Opening_P", "Closing_P", "CloseWarning_P"}) {
            if (values.containsKey(name)) {
                return Integer.parseInt(values.get(name));
            }
        }
        return 0;
    }

    /** Open_B (open at all, the door not shut) comes first, so that the position is the last word. */
    private static void setMotion(Map<String, String> values, String motion, int position) {
        LinkedHashMap<String, String> rest = new LinkedHashMap<>(values);
        for (String name : new String[] {"Open_P", "Open_B", "Opening_P", "Closing_P", "CloseWarning_P"}) {
            rest.remove(name);
        }
        values.clear();
        values.put("Open_B", Boolean.toString(position > 0));
        values.put(motion, Integer.toString(position));
        values.putAll(rest);
    }

    /**
     * Starts an OPERATE_DEVICE command such as "Open", "Off" or "DimPercent:40" on a sub-device.
     *
     * @return false when the sub-device doesn't exist or doesn't take the command
     */
    boolean operate(String tag, String command, String userId, String time) {
        LinkedHashMap<String, String> values = subDevices.get(tag);
        if (values == null) {
            return false;
        }
        String type = type(tag);
        int colon = command.indexOf(':');
        String action = colon < 0 ? command.trim() : command.substring(0, colon).trim();
        if (moves(type) && (action.equals("Open") || action.equals("Close"))) {
            boolean open = action.equals("Open");
            targets.put(tag, open ? 100 : 0);
            operators.put(tag, userId);
            setMotion(values, open ? "Opening_P" : "Closing_P", position(values));
            record(time, userId, open ? "C.OPEN" : "C.CLOSE", tag, values);
            return true;
        }
        if (type.equals("GDO") && action.endsWith("VacationMode")) {
            boolean on = action.equals("EnableVacationMode");
            values.put("VcnMode_B", Boolean.toString(on));
            record(time, userId, on ? "E.VMODE_ENABLED" : "E.VMODE_DISABLED", tag, values);
            return true;
        }
        if (switches(type) && (action.equals("On") || action.equals("Off") || action.equals("DimPercent"))) {
            int level = action.equals("On") ? 100 : 0;
            if (action.equals("DimPercent")) {
                try {
                    level = Math.max(0, Math.min(100, Integer.parseInt(command.substring(colon + 1).trim())));
                } catch (RuntimeException e) {
                    return false;
                }
            }
            values.put("On_B", Boolean.toString(level > 0));
            values.put("On_P", Integer.toString(level));
            record(time, userId, level > 0 ? "E.ON" : "E.OFF", tag, values);
            return true;
        }
        return false;
    }

    /**
     * Moves every moving door or gate one step; an arrival at rest is recorded.
     *
     * @return the tags whose state changed
     */
    List<String> step(String time) {
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, Integer> t : new ArrayList<>(targets.entrySet())) {
            String tag = t.getKey();
            LinkedHashMap<String, String> values = subDevices.get(tag);
            int position = position(values);
            int target = t.getValue();
            position = position < target ? Math.min(target, position + STEP_PERCENT)
                    : Math.max(target, position - STEP_PERCENT);
            if (position == target) {
                targets.remove(tag);
                setMotion(values, "Open_P", position);
                record(time, operators.remove(tag), target > 0 ? "E.OPEN" : "E.CLOSE", tag, values);
            } else {
                setMotion(values, target > 0 ? "Opening_P" : "Closing_P", position);
            }
            changed.add(tag);
        }
        return changed;
    }

    private void record(String time, String userId, String status, String tag, Map<String, String> values) {
        String[] fields = {Long.toString(++counts[1]), time, userId, "ACP/1.0", status, type(tag)};
        history.add(0, RecordFormat.joinFields(fields) + "," + attributes(values));
    }

    long nextEsn() {
        return ++counts[0];
    }

    /** The most recent history lines, newest first. */
    List<String> history(int mostRecent) {
        return history.subList(0, Math.max(0, Math.min(mostRecent, history.size())));
    }
}
