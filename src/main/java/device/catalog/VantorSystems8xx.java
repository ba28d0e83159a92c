/*
 * Describes one commanded device type with fixed values: manufacturer Vantor Systems, model
 * Model-8XX, version 1, and the GDO and Light command names. DeviceType keeps one shared instance
 * for lookups.
 */
package device.catalog;

import api.callback.AcpHandler;
import app.api.site.EntityId;
import device.types.CommandedDeviceType;

public class VantorSystems8xx extends CommandedDeviceType {

    private static final String[] commands = new String[] {AcpHandler.DeviceType.GDO.name(), AcpHandler.DeviceType.Light.name()};

    public VantorSystems8xx() {
        // Portavia also uses the model name Model-8XX, so this profile ID is what tells the two
        // types apart.
        super(new EntityId("507C0A90-B620-4D0C-8F84-B7D11EB4533A", EntityId.EntityType.Profile));
    }

    @Override
    public String getManufacturer() {return "Vantor Systems";}
    @Override
    public String getModel() {return "Model-8XX";}
    @Override
    public String getVersion() {return "1";}

    @Override
    public String[] getCommands() {
        return commands;
    }
}
