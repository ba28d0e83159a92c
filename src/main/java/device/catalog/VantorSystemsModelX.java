/*
 * Describes one commanded device type with fixed values: manufacturer Vantor Systems, model
 * Model-X, version 1, and the GDO and Light command names. DeviceType keeps one shared instance
 * for lookups.
 */
package device.catalog;

import api.callback.AcpHandler;
import app.api.site.EntityId;
import device.types.CommandedDeviceType;

public class VantorSystemsModelX extends CommandedDeviceType {

    private static final String[] commands = new String[] {AcpHandler.DeviceType.GDO.name(), AcpHandler.DeviceType.Light.name()};

    public VantorSystemsModelX() {
        // Model-X repeats across four manufacturers in the catalog, so DeviceType.fromProfileId
        // tells this type apart only by this ID.
        super(new EntityId("DC64401E-24F5-4399-9DAB-E241FDE060A2", EntityId.EntityType.Profile));
    }

    @Override
    public String getManufacturer() {return "Vantor Systems";}
    @Override
    public String getModel() {return "Model-X";}
    @Override
    public String getVersion() {return "1";}

    @Override
    public String[] getCommands() {
        return commands;
    }
}
