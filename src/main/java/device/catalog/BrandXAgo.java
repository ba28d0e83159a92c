/*
 * Describes one commanded device type with fixed values: manufacturer Brand-X, model AGO, version
 * 1, and the DSwing and Aux command names. DeviceType keeps one shared instance of it for profile
 * lookups.
 */
package device.catalog;

import api.callback.AcpHandler;
import app.api.site.EntityId;
import device.types.CommandedDeviceType;

public class BrandXAgo extends CommandedDeviceType {

    private static final String[] commands = new String[] {AcpHandler.DeviceType.DSwing.name(),
            AcpHandler.DeviceType.Aux.name()};

    public BrandXAgo() {
        super(new EntityId("9DE8EFE6-2A1C-4291-96B3-BE5B45892335", EntityId.EntityType.Profile));
    }

    @Override
    public String getManufacturer() {return "Brand-X";}
    @Override
    public String getModel() {return "AGO";}
    @Override
    public String getVersion() {return "1";}

    @Override
    public String[] getCommands() {
        // Returns the shared static array itself, not a copy, so every caller sees the same two
        // entries.
        return commands;
    }
}
