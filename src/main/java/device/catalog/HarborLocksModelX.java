/*
 * Describes one commanded device type with fixed values: manufacturer Harbor Locks, model Model-X,
 * version 1, and the GDO and Light command names. DeviceType keeps one shared instance for
 * lookups.
 */
package device.catalog;

import api.callback.AcpHandler;
import app.api.site.EntityId;
import device.types.CommandedDeviceType;

public class HarborLocksModelX extends CommandedDeviceType {

    private static final String[] commands = new String[] {AcpHandler.DeviceType.GDO.name(), AcpHandler.DeviceType.Light.name()};

    public HarborLocksModelX() {
        // The ID is tagged as a Profile entity because the DeviceType constructor throws
        // IllegalArgumentException for any other type.
        super(new EntityId("6B2699AF-A384-4D42-A201-28EDD8CE93AC", EntityId.EntityType.Profile));
    }

    @Override
    public String getManufacturer() {return "Harbor Locks";}
    @Override
    public String getModel() {return "Model-X";}
    @Override
    public String getVersion() {return "1";}

    @Override
    public String[] getCommands() {
        return commands;
    }
}
