/*
 * Describes one commanded device type with fixed values: manufacturer Portavia, model Model-8XX,
 * version 1, and the GDO and Light command names. DeviceType keeps one shared instance for
 * lookups.
 */
package device.catalog;

import api.callback.AcpHandler;
import app.api.site.EntityId;
import device.types.CommandedDeviceType;

public class PortaviaModel8xx extends CommandedDeviceType {

    private static final String[] commands = new String[] {AcpHandler.DeviceType.GDO.name(), AcpHandler.DeviceType.Light.name()};


    public PortaviaModel8xx() {
        // Vantor Systems reuses the model name Model-8XX, so this profile ID is what tells the two
        // apart.
        super(new EntityId("A5D1A1A8-0B43-4EC4-B924-A8EB3E8C6D86", EntityId.EntityType.Profile));
    }

    @Override
    public String getManufacturer() {return "Portavia";}
    @Override
    public String getModel() {return "Model-8XX";}
    @Override
    public String getVersion() {return "1";}

    @Override
    public String[] getCommands() {
        return commands;
    }
}
