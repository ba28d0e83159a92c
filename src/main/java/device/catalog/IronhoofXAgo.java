/*
 * Describes one commanded device type with fixed values: manufacturer Ironhoof-X, model AGO,
 * version 1, and the DSwing and Aux command names. DeviceType keeps one shared instance for
 * lookups.
 */
package device.catalog;

import api.callback.AcpHandler;
import app.api.site.EntityId;
import device.types.CommandedDeviceType;

public class IronhoofXAgo extends CommandedDeviceType {
    private static final String[] commands = new String[] {AcpHandler.DeviceType.DSwing.name(),
            AcpHandler.DeviceType.Aux.name()};
            
            public IronhoofXAgo() {
                // The ID must be of Profile type, or the DeviceType constructor throws.
                super(new EntityId("B3BCECFD-4AEF-4AE3-BEB1-045EEA5E1271", EntityId.EntityType.Profile));
            }

            @Override
            public String getManufacturer() {return "Ironhoof-X";}
            @Override
            public String getModel() {return "AGO";}
            @Override
            public String getVersion() {return "1";}


            @Override
            public String[] getCommands() {
                // Returns the shared static array itself, not a copy.
                return commands;
            }
        }
