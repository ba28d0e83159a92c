/*
 * Describes one commanded device type with fixed values: manufacturer Skyport, model GDO, version
 * 1, and the GDO and Light command names. DeviceType keeps one shared instance for lookups.
 */
package device.catalog;

import api.callback.AcpHandler;
import app.api.site.EntityId;
import device.types.CommandedDeviceType;

public class SkyportGdo extends CommandedDeviceType {

    private static final String[] commands = new String[] {AcpHandler.DeviceType.GDO.name(), AcpHandler.DeviceType.Light.name()};

    public SkyportGdo() {
        // The ID must be of Profile type, or the DeviceType constructor throws
        // IllegalArgumentException.
        super(new EntityId("C185BCF5-8276-4451-B0B4-A2613C82FC9E", EntityId.EntityType.Profile));
    }

    @Override
    public String getManufacturer() {return "Skyport";}
    @Override
    public String getModel() {return "GDO";}
    @Override
    public String getVersion() {return "1";}

    @Override
    public String[] getCommands() {
        return commands;
    }
}
