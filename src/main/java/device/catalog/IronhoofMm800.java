/*
 * Describes one commanded device type with fixed values: manufacturer Ironhoof, model MM800,
 * version 1, and the GDO and Light command names. DeviceType keeps one shared instance for
 * lookups.
 */
package device.catalog;

import api.callback.AcpHandler;
import app.api.site.EntityId;
import device.types.CommandedDeviceType;

public class IronhoofMm800 extends CommandedDeviceType {

    private static final String[] commands = new String[] {AcpHandler.DeviceType.GDO.name(), AcpHandler.DeviceType.Light.name()};

    public IronhoofMm800() {
        // DeviceType.fromProfileId matches on this profile ID alone to return the shared MM800
        // instance.
        super(new EntityId("E6CACF32-C7B3-4A30-9BCE-0B1C4A44F8D5", EntityId.EntityType.Profile));
    }

    @Override
    public String getManufacturer() {return "Ironhoof";}
    @Override
    public String getModel() {return "MM800";}
    @Override
    public String getVersion() {return "1";}

    @Override
    public String[] getCommands() {
        return commands;
    }
}
