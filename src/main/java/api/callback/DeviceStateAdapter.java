/*
 * Implements DeviceStateListener with an empty deviceState, so it handles every device-state
 * report by doing nothing.
 */
package api.callback;

import java.util.HashMap;
import java.util.List;

public class DeviceStateAdapter implements DeviceStateListener
{
	/**
	 * The body is empty, so any report reaching this adapter is dropped.
	 */
	@Override
	public void deviceState(
		final String siteID,
		final String deviceID,
		final long timestamp,
		final AcpHandler.DeviceStateType stateType,
		final HashMap<String, List<AcpHandler.DeviceAttribute>> states)
	{
	}
}
