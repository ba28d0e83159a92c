/*
 * Describes one commanded device type with fixed values: manufacturer Ironhoof, model MM700,
 * version 1, and the GDO and Light command names. DeviceType keeps one shared instance for
 * lookups.
 */
package device.catalog;

import api.callback.AcpHandler;
import app.api.site.EntityId;
import device.types.CommandedDeviceType;

public class IronhoofMm700 extends CommandedDeviceType {

    private static final String[] commands = new String[] {AcpHandler.DeviceType.GDO.name(), AcpHandler.DeviceType.Light.name()};

    public IronhoofMm700() {
        super(new EntityId("B600DAA0-2AD8-4F28-89D6-35557F6A1D4C", EntityId.EntityType.Profile));
    }

    @Override
    public String getManufacturer() {return "Ironhoof";}
    @Override
    public String getModel() {return "MM700";}
    @Override
    public String getVersion() {return "1";}

    @Override
    public String[] getCommands() {
        // Hands out the shared static array rather than a copy, so every caller gets the same
        // command list.
        return commands;
    }
}
