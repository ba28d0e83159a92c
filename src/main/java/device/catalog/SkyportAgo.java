/*
 * Describes one commanded device type with fixed values: manufacturer Skyport, model AGO, version
 * 1, and the DSwing and Light command names. DeviceType keeps one shared instance for lookups.
 */
package device.catalog;

import api.callback.AcpHandler;
import app.api.site.EntityId;
import device.types.CommandedDeviceType;

public class SkyportAgo extends CommandedDeviceType {

    private static final String[] commands = new String[] {AcpHandler.DeviceType.DSwing.name(), AcpHandler.DeviceType.Light.name()};

    public SkyportAgo() {
        super(new EntityId("9FC3E398-C51E-4D3B-92CB-139A6EAA52C0", EntityId.EntityType.Profile));
    }

    @Override
    public String getManufacturer() {return "Skyport";}
    @Override
    public String getModel() {return "AGO";}
    @Override
    public String getVersion() {return "1";}

    @Override
    public String[] getCommands() {
        // Returns the shared static array, so every caller gets the same command list.
        return commands;
    }
}
