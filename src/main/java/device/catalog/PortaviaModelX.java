/*
 * Describes one commanded device type with fixed values: manufacturer Portavia, model Model-X,
 * version 1, and the GDO and Light command names. DeviceType keeps one shared instance for
 * lookups.
 */
package device.catalog;

import api.callback.AcpHandler;
import app.api.site.EntityId;
import device.types.CommandedDeviceType;

public class PortaviaModelX extends CommandedDeviceType {

    private static final String[] commands = new String[] {AcpHandler.DeviceType.GDO.name(), AcpHandler.DeviceType.Light.name()};

    public PortaviaModelX() {
        // Several manufacturers share the model name Model-X, so lookups rely on this profile ID
        // alone.
        super(new EntityId("496D177F-F23E-4233-ACD3-B532D54433DF", EntityId.EntityType.Profile));
    }

    @Override
    public String getManufacturer() {return "Portavia";}
    @Override
    public String getModel() {return "Model-X";}
    @Override
    public String getVersion() {return "1";}

    @Override
    public String[] getCommands() {
        return commands;
    }
}
