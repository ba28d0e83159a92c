/*
 * Describes one commanded device type with fixed values: manufacturer Caldera, model Model-X,
 * version 1, and the GDO and Light command names. DeviceType keeps one shared instance for
 * lookups.
 */
package device.catalog;

import api.callback.AcpHandler;
import app.api.site.EntityId;
import device.types.CommandedDeviceType;

public class CalderaModelX extends CommandedDeviceType {

    private static final String[] commands = new String[] {AcpHandler.DeviceType.GDO.name(), AcpHandler.DeviceType.Light.name()};

    public CalderaModelX() {
        // The model name Model-X also appears under other manufacturers, so only this profile ID
        // tells the type apart.
        super(new EntityId("BD8BE230-9191-4C25-966B-AE978B8414BD", EntityId.EntityType.Profile));
    }

    @Override
    public String getManufacturer() {return "Caldera";}
    @Override
    public String getModel() {return "Model-X";}
    @Override
    public String getVersion() {return "1";}

    @Override
    public String[] getCommands() {
        return commands;
    }
}
