package device.types;

import app.api.site.EntityId;
import java.util.Arrays;

/**
 * A device type that also lists the command names it accepts.
 */
public abstract class CommandedDeviceType extends DeviceType {

    protected CommandedDeviceType(EntityId profileId) {super(profileId);}

    //TODO: Make String some enum or class value
    public abstract String[] getCommands();

    @Override
    public String toString() {
        // Appends the commands, e.g. "... Version 1) [GDO, Light]".
        return super.toString() + " " + Arrays.toString(getCommands());
    }
}
