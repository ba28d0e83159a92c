/*
 * Declares a single callback that reports a device's state: site and device IDs, a timestamp, a
 * state type and attribute lists keyed by string.
 */
package api.callback;

import java.util.HashMap;
import java.util.List;

public interface DeviceStateListener extends Listener
{
	public void deviceState(
		final String siteID,
		final String deviceID,
		final long timestamp,
		final AcpHandler.DeviceStateType stateType,
		final HashMap<String, List<AcpHandler.DeviceAttribute>> states);
}
