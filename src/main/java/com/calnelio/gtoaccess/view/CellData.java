/*
 * Holds the display and device state for one grid cell: drawing geometry, labels, automation
 * events and a map of device attribute values. State changes arrive as lists of DeviceAttribute
 * through applyDeviceStateUpdate, which writes them into the value map and keeps a main state;
 * updateCell and getCellViewState turn that into a CellView.State. For a DimmableLight sub device,
 * the state comes from the light's merged snapshot instead. Commands go through the operateDevice
 * overloads to the ACP protocol, and a toggle action is worked out from the main state when none
 * is given. The sub device is looked up again by device id and tag on each call, and initMainState
 * plus resetDeviceStateValues (or setDeviceStateValues) must run before updates or commands read
 * the state.
 */
package com.calnelio.gtoaccess.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import api.callback.AcpHandler.AttributeName;
import api.callback.AcpHandler.DeviceAction;
import api.callback.AcpHandler.DeviceAttribute;
import api.callback.AcpHandler.DeviceStateType;
import api.callback.ChannelRegistry;
import app.device.Device;
import app.device.DimmableLight;
import app.device.GarageDoor;
import app.device.SubDevice;
import app.device.MultiDevice;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.util.FirebaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A class to hold cell data, the device type, device state, and drawing data.
 */
public class CellData {

	private static final String TAG = "CellData";

	/**
	 * One scheduled automation entry; event_time holds the UTC "h:mm a" string made by
	 * addAutoEvent, not the local time the caller passed in.
	 */
	public static class AutoEvent {
		/** time of event */
		public String event_time;
		/** device index of event */
		public int event_device;
		/** action of event */
		public int event_action;
	}

	public static final float CALCULATED_TEXT_SIZE = -1F;

	/** time of last operate */
	public Date lastOperateDate = null;
	public boolean mShow;
	public int mIndex;
	public int mTag;

	/** operational state for the icon */
	private CellView.State mCellViewState = CellView.State.DEFAULT_CLOSE_OR_OFF;

	public CellView.DeviceType mDeviceType = CellView.DeviceType.UNKNOWN;
	/** The icon bitmap */
	public Bitmap mIcon;
	public Bitmap mDeviceIcon;
	/** The text label */
	public String mText;
	/** The second caption line of a placeholder cell */
	public String mLabel;
	/** The text size */
	public float mTextSize;
	/** The color of the text */
	public int mTextColor;
	/** The size of the cell view */
	public CellView.DrawingSize mSize;

	/** whether the cell view is favorite cell */
	public boolean mFavorite;

	/** Whether the device can currently be operated. */
	private boolean mOperableByUser = true;

	public int mGroup;
	public int mPosition;

	public boolean mIsCommandInitiator;

	public String mFriendlyName;

	/** Device ID */
	private final String mDeviceId;

	/**
	 * Fixed at construction and only exposed through getProfileId.
	 */
	private final String mProfileId;

	/** Sub device tag */
	private final String mSubDeviceTag;

	/** lockout listener */
	private UlLockoutListener mUlLockoutListener;

	/** has cell been hit */
	private boolean mCellHit;

	/** Map of device attributes */
	private Map<AttributeName, Object> mDeviceStateValues;

	/** The main state of the device */
	private DeviceAttribute mMainState;

	/** List of automation events */
	public ArrayList<AutoEvent> mAutoEvents = new ArrayList<AutoEvent>();

	public int mLinkedTo = -1;

	/** center x */
	float mCenterX;
	/** center y */
	float mCenterY;
	/** width */
	float mWidth;
	/** height */
	float mHeight;
	/** scale */
	float mScale;

	public String mLinked;
	/** the half size */
	float mHalfSize;

	/** Indicator alignment. */
	public int mIndicatorIconAlign;

	public boolean mIsLaunchPad;

	/** indicates if cell wants to receive push notification */
	public boolean mReceiveNotification;

	/** The dimmer light percent */
	public int mSlideToDimPercent;

	/** The previous dimmer light percent */
	public int mPreviousDimPercent;

	/** Time out for open */
	public int mTimeOpen;

	/** Time out for close */
	public int mTimeClose;

	/** Time out for close pulse */
	public int mTimeClosePulse;

	/** Time out for light */
	public int mTimeLight;

	/** animation variable */
	public long mAnimationStartTime;

	/** animation variable */
	public long mAnimationClosePulseStartTime;

	/** animation variable */
	public long mAnimationCompleteStartTime;

	/** animation variable */
	public long mOperatingStartTime;

	/** animation variable */
	public long mTimeOutForOperationStarts;

	String mLinkedEndpointDev;

	/** indicate geofence status */
	public boolean mGeofenceStatus;

	/** indicate geofence Open open when arriving on the destination */
	public boolean mGeofenceOpenGarageOnArrival;

	/** indicate geofence close when leaving the destination */
	public boolean mGeofenceCloseGarageOnLeave;

	/** indicate geofence app to ask the user when activating */
	public boolean mGeofenceAskWhenActivating;

	/** previous Open_P value */
	public int mPreOpenPValue;

	/**
	 * Called by applyDeviceStateUpdate when UOpDis_B changes from false to true; only one listener
	 * is held, replaced by each setUlLockoutListener call.
	 */
	public interface UlLockoutListener {
		void ulLockoutEnabled();
	}

	/**
	 * The third argument becomes the sub device tag that getSubDeviceProxy uses to pick the sub
	 * device out of a MultiDevice; it must be non-null because equals is called on it.
	 */
	public CellData(String deviceId, String profileId, String deviceType) {
		this.mDeviceId = deviceId;
		this.mProfileId = profileId;
		this.mSubDeviceTag = deviceType;
		deviceType.equals(CellView.DeviceType.LIGHT.name());
	}

	/**
	 * Placeholder states (null, no device connected, empty or entering a new group) are returned
	 * unchanged. For a DimmableLight the state is rebuilt from the merged snapshot: the operation
	 * phase chooses between the default, requested, animating or finished states, and the static
	 * icon picks on or off, so LightPartiallyOn counts as on. Other devices keep the stored state,
	 * except that an offline parent forces DEFAULT_CLOSE_OR_OFF.
	 */
	private CellView.State computeCellViewState() {

		if (mCellViewState == null || mCellViewState == CellView.State.NO_DEVICE_CONNECTED || mCellViewState == CellView.State.EMPTY_NEW_GROUP
				|| mCellViewState == CellView.State.ENTER_EMPTY_NEW_GROUP)
			return mCellViewState;

		SubDevice subDevice = getSubDeviceProxy();
		if (subDevice instanceof DimmableLight) {

			DimmableLight dimmableLight = (DimmableLight) subDevice;
			DimmableLight.LightState lightState = dimmableLight.mergeState(dimmableLight.getStateSnapshot());

			switch (lightState.operationState) {
			case OperationNone:
				switch (lightState.staticIcon) {
				case LightOn:
				case LightPartiallyOn:
					return CellView.State.DEFAULT_OPEN_OR_ON;
				default:
					return CellView.State.DEFAULT_CLOSE_OR_OFF;
				}
			case OperationRequested:
				return CellView.State.IN_ACTION;
			case OperationStarted:
				// For example, OperationStarted with animation TurningOn gives
				// IN_ACTION_OPENING_OR_TURNING_ON; any other animation is shown as closing or
				// turning off.
				switch (lightState.animation) {
				case TurningOn:
					return CellView.State.IN_ACTION_OPENING_OR_TURNING_ON;
				default:
					return CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF;
				}
			case OperationCompleted:
				switch (lightState.staticIcon) {
				case LightOn:
				case LightPartiallyOn:
					return CellView.State.IN_ACTION_OPEN_OR_ON;
				default:
					return CellView.State.IN_ACTION_CLOSE_OR_OFF;
				}
			// A failed operation maps exactly like a completed one, so the icon shows whatever on
			// or off state the light reports.
			case OperationFailed:
				switch (lightState.staticIcon) {
				case LightOn:
				case LightPartiallyOn:
					return CellView.State.IN_ACTION_OPEN_OR_ON;
				default:
					return CellView.State.IN_ACTION_CLOSE_OR_OFF;
				}
			// An unlisted operation state leaves the switch and returns the stored state.
			default:
				break;
			}
		} else if (isOffline()) {
			// Written to the field directly, so the offline state stays cached even before the
			// caller assigns the result.
			mCellViewState = CellView.State.DEFAULT_CLOSE_OR_OFF;
		}

		return mCellViewState;
	}

	/**
	 * convert time from UTC time to local time
	 * 
	 * @param utcTime
	 *            Time
	 */
	private String convertUtcToLocalTime(String utcTime) {
		// Null or empty input gives an empty string and skips parsing.
		if (utcTime == null || utcTime.isEmpty()) {
			return "";
		}

		// Both formats share the "h:mm a" pattern, so only the time zone differs; a bare time
		// parses to a moment on the epoch day, and the shift uses the zone offsets of that day.
		// For example, with a default zone of UTC+2, "8:00 PM" in UTC becomes "10:00 PM".
		SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("h:mm a");
		localSimpleDateFormat.setTimeZone(TimeZone.getDefault());

		SimpleDateFormat utcSimpleDateFormat = new SimpleDateFormat("h:mm a");
		utcSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The Calendar round trip keeps the same instant; the zone change comes only from
		// formatting with the local format.
		Calendar calendar = Calendar.getInstance();
		Date utcDate = new Date();

		try {
			utcDate = utcSimpleDateFormat.parse(utcTime);
		} catch (Exception e) {
			e.printStackTrace();
		}

		calendar.setTime(utcDate);
		Date alarmTime = calendar.getTime();
		String localTime = localSimpleDateFormat.format(alarmTime);
		return localTime;
	}

	/**
	 * convert time from local time to UTC time
	 * 
	 * @param localTime
	 *            Time
	 * @return String localTime converted to UTC time.
	 */
	private String convertLocalToUtcTime(String localTime) {
		// Reverse of convertUtcToLocalTime: the string is parsed in the default zone and formatted
		// in UTC, so with a default zone of UTC+2, "10:00 PM" becomes "8:00 PM". Unparseable input
		// falls back to the current moment.
		if (localTime == null || localTime.isEmpty()) {
			return "";
		}

		SimpleDateFormat utcSimpleDateFormat = new SimpleDateFormat("h:mm a");
		utcSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("h:mm a");
		localSimpleDateFormat.setTimeZone(TimeZone.getDefault());

		Calendar calendar = Calendar.getInstance();
		Date localDate = new Date();
		try {
			localDate = localSimpleDateFormat.parse(localTime);
		} catch (Exception e) {
			e.printStackTrace();
		}

		calendar.setTime(localDate);
		Date alarmTime = calendar.getTime();
		String utcTime = utcSimpleDateFormat.format(alarmTime);
		return utcTime;

	}

	/**
	 * True only for an incoming UOpDis_B of true while the stored value is false. It reads the map
	 * before applyDeviceStateUpdate overwrites the entry, and it expects the map to already hold a
	 * Boolean for UOpDis_B.
	 */
	private boolean isLockoutTransition(DeviceAttribute deviceAttribute) {
		return deviceAttribute.getAttributeName() == AttributeName.UOpDis_B
				&& !(Boolean) getDeviceStateValues().get(AttributeName.UOpDis_B)
				&& deviceAttribute.booleanValue();
	}

	/**
	 * The time is given in local "h:mm a" form and stored in UTC; getAutoEventTime converts it
	 * back, so callers see local time both ways. Repeated entries are appended, not merged.
	 */
	public void addAutoEvent(String time, int deviceIndex, int action) {

		AutoEvent autoEvent = new AutoEvent();
		autoEvent.event_time = convertLocalToUtcTime(time);
		autoEvent.event_device = deviceIndex;
		autoEvent.event_action = action;

		mAutoEvents.add(autoEvent);
	}

    /**
     * Delegates to the list-only overload, which handles every state type the same way.
     */
    public boolean applyDeviceStateUpdate(List<DeviceAttribute> stateChanges, DeviceStateType deviceStateType) {
        return applyDeviceStateUpdate(stateChanges);
    }

	public void clearAutoEvents() {
		mAutoEvents.clear();
	}

	public void currentOperationTimedOut() {
		SubDevice subDevice = getSubDeviceProxy();
		if (subDevice != null) {
			subDevice.timeOut();
		}
	}

	/**
	 * The index must be within 0 to getAutoEventSize() - 1, or the ArrayList throws
	 * IndexOutOfBoundsException; the same holds for the other indexed getters.
	 */
	public int getAutoEventAction(int index) {
		return mAutoEvents.get(index).event_action;
	}

	public int getAutoEventDevice(int index) {
		return mAutoEvents.get(index).event_device;
	}

	public int getAutoEventSize() {
		return mAutoEvents.size();
	}

	/**
	 * Converts the stored UTC string back to local time on each call.
	 */
	public String getAutoEventTime(int index) {
		return convertUtcToLocalTime(mAutoEvents.get(index).event_time);
	}

	/**
	 * Recomputes and caches the state, so toString and later non-light computations start from
	 * this value.
	 */
	public CellView.State getCellViewState() {
		mCellViewState = computeCellViewState();
		return mCellViewState;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * Returns the live map, not a copy. It is null until resetDeviceStateValues or
	 * setDeviceStateValues runs; some readers below check for null and others assume the map
	 * exists.
	 */
	public Map<AttributeName, Object> getDeviceStateValues() {
		return mDeviceStateValues;
	}

	/**
	 * Left edge is the centre minus the half size, truncated to int; for example, centre 120 and
	 * half size 40 give 80. getTop works the same way on the y axis.
	 */
	public int getLeft() {
		return (int) (mCenterX - mHalfSize);
	}

	/**
	 * Only a DimmableLight sub device reports a level; any other device, or none, gives 0.
	 */
	public int getLightDimPercent() {
		SubDevice subDevice = getSubDeviceProxy();
		if ((subDevice instanceof DimmableLight)) {
			DimmableLight dimmableLight = (DimmableLight) subDevice;
			return dimmableLight.getLevel();
		}
		return 0;
	}

	public DeviceAttribute getMainState() {
		return mMainState;
	}

	/**
	 * A null map gives 0; otherwise the map must hold an Integer under Open_P.
	 */
	public int getOpenPercent() {
		if (getDeviceStateValues() == null) {
			return 0;
		}
		return (Integer) getDeviceStateValues().get(AttributeName.Open_P);
	}

	public boolean getOperableByUser() {
		return mOperableByUser;
	}

	public String getProfileId() {
		return mProfileId;
	}

	/**
	 * The sub device is looked up on every call. The result is null when the device is not found
	 * or is not a MultiDevice.
	 */
	public SubDevice getSubDeviceProxy() {
		Device device = Device.findDevice(mDeviceId);
		if (device instanceof MultiDevice) {
			MultiDevice transceiver = (MultiDevice) device;
			return transceiver.getSubDevice(mSubDeviceTag);
		}
		return null;
	}

	public String getSubDeviceTag() {
		return mSubDeviceTag;
	}

	public int getTop() {
		return (int) (mCenterY - mHalfSize);
	}

	/**
	 * Installs an Unknown placeholder with a null value, so isDeviceStateKnown reports false and
	 * operateDevice only logs for non-light devices. It must run before anything that reads
	 * getMainState.
	 */
	public void initMainState() {
		mMainState = new DeviceAttribute(AttributeName.Unknown, null);
	}

	/**
	 * Returns true if the device is in some sort of abnormal operational condition.
	 * 
	 * @return True if the device should be considered in some sort of abnormal operational condition.
	 */
	public boolean isAbnormalOperation() {

		if (getDeviceStateValues() == null) {
			return false;
		}

		boolean isAbnormalOperation = false;

		// Each of these keys must be present with the matching boxed type. The result is true if
		// any of these hold: LastObs_I is not -1, ACDisc_B, BatChrg_B, a positive BatLvl_I,
		// BatCond_I of 1 or 2, or BeamBlk_B. For example, LastObs_I -1 with all flags false and
		// both battery integers 0 gives false.
		int lastObsI = (Integer) getDeviceStateValues().get(AttributeName.LastObs_I);
		boolean isAcDisc = (Boolean) getDeviceStateValues().get(AttributeName.ACDisc_B);
		boolean isBatCharge = (Boolean) getDeviceStateValues().get(AttributeName.BatChrg_B);
		int batLevel = (Integer) getDeviceStateValues().get(AttributeName.BatLvl_I);
		int batCond = (Integer) getDeviceStateValues().get(AttributeName.BatCond_I);
		boolean isBeamBlocked = (Boolean) getDeviceStateValues().get(AttributeName.BeamBlk_B);

		if (lastObsI != -1 || isAcDisc || isBatCharge || batLevel > 0 || batCond == 1 || batCond == 2 || isBeamBlocked) {
			isAbnormalOperation = true;
		}

		return isAbnormalOperation;
	}

	public boolean isCellHit() {
		return mCellHit;
	}

	/**
	 * Known only when the main state has a real name and a non-null value; the initMainState
	 * placeholder fails both tests.
	 */
	public boolean isDeviceStateKnown() {
		return (mMainState.getAttributeName() == AttributeName.Unknown || mMainState.getValue() == null) ? false : true;
	}

	public boolean isEventB() {

		if (getDeviceStateValues() == null) {
			return false;
		}
		// The instanceof test also covers a missing key, because null is not a Boolean, so absent
		// or non-Boolean values read as false.
		if (getDeviceStateValues().get(AttributeName.Event_B) instanceof Boolean) {
			return (Boolean) getDeviceStateValues().get(AttributeName.Event_B);
		}
		return false;
	}

	/**
	 * False when no sub device is found, so a missing device is not reported as offline here.
	 */
	public boolean isOffline() {

		SubDevice subDevice = getSubDeviceProxy();
		return subDevice != null && subDevice.isParentOffline();
	}

	public boolean isOn() {
		return (Boolean) getDeviceStateValues().get(AttributeName.On_B);
	}

	public boolean isOpen() {
		return (Boolean) getDeviceStateValues().get(AttributeName.Open_B);
	}

	public boolean isOpenOrOn() {
		// For an Open_P main state the Open_B flag decides; every other main state reads On_B.
		if (getMainState().getAttributeName() == AttributeName.Open_P) {
			return (Boolean) getDeviceStateValues().get(AttributeName.Open_B);
		} else {
			return (Boolean) getDeviceStateValues().get(AttributeName.On_B);
		}
	}

	public boolean isUlLockout() {
		// A null map reads as not locked out.
		return getDeviceStateValues() == null ? false : (Boolean) getDeviceStateValues().get(AttributeName.UOpDis_B);
	}

	public boolean isVacationMode() {
		SubDevice subDevice = getSubDeviceProxy();
		// Only GarageDoor sub devices read VcnMode_B; anything else returns false without touching
		// the map.
		return (subDevice instanceof GarageDoor) ? (Boolean) getDeviceStateValues().get(AttributeName.VcnMode_B) : false;
	}

	/**
	 * A tap with no explicit action: value 0 and not sliding, so the action is derived from the
	 * main state.
	 */
	public void operateDevice() {
		operateDevice(0, false);
	}

	/**
	 * Requests normal polling, not fast polling.
	 */
	public void requestDeviceState() {
		requestDeviceState(false);
	}

	/**
	 * Replaces the map with an empty one; applyDeviceStateUpdate needs a non-null map before its
	 * first call.
	 */
	public void resetDeviceStateValues() {
		mDeviceStateValues = new HashMap<AttributeName, Object>();
	}

	public void setCellHit(boolean cellHit) {
		Log.d(TAG, mDeviceId + " setCellHit: " + mSubDeviceTag + ": " + cellHit);
		this.mCellHit = cellHit;
	}

	/**
	 * Returns its argument so callers can assign and use the state in one expression.
	 */
	public CellView.State setCellViewState(CellView.State cellViewState) {
		mCellViewState = cellViewState;
		return cellViewState;
	}

	public void setDeviceStateValues(Map<AttributeName, Object> map) {
		this.mDeviceStateValues = map;
	}

	/**
	 * Only the listed names (Unknown, the open, opening, close warning, closing and on attributes)
	 * replace the main state. Others, such as Fault_I, are stored in the map only and leave the
	 * previous main state in place.
	 */
	public void setMainState(DeviceAttribute deviceAttribute) {

		switch (deviceAttribute.getAttributeName()) {
		case Unknown:
		case Open_B:
		case Open_P:
		case Opening_P:
		case CloseWarning_P:
		case Closing_P:
		case On_B:
		case On_P:
			mMainState = deviceAttribute;
			break;
		default:
			break;
		}
	}

	public void setOperableByUser(boolean operableByUser) {
		this.mOperableByUser = operableByUser;
	}

	public void setUlLockoutListener(UlLockoutListener callback) {
		mUlLockoutListener = callback;
	}

	@Override
	public String toString() {
		// A null main state prints as null instead of throwing, and isEventB also handles a null
		// map.
		return mDeviceId + " \"" + mText + "\" " + mSubDeviceTag + " " + (mMainState == null ? null : mMainState.getAttributeName() + ": " + mMainState.getValue()) + " " + isEventB() + " " + mIsLaunchPad + " "
				+ mGroup + " " + mPosition + " CellViewState: " + mCellViewState;
	}

	/**
	 * Lights take their state from the sub device. Other devices map the main state: a boolean
	 * picks open or closed, a percent of 100 or more is open, 0 or less is closed, and anything in
	 * between defers to isOpenOrOn. For example, Open_P 40 with Open_B true shows
	 * DEFAULT_OPEN_OR_ON. Unlisted names leave the state unchanged.
	 */
	public void updateCell() {

		if (getSubDeviceProxy() instanceof DimmableLight) {
			setCellViewState(computeCellViewState());
		} else {
			DeviceAttribute mainState = getMainState();
			// Needs initMainState or setMainState first, because a null main state cannot be
			// switched on.
			switch (mainState.getAttributeName()) {
			case Open_B:
			case On_B:
				if (mainState.booleanValue())
					setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
				else
					setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
				break;
			case Open_P:
			case On_P:
				if (mainState.percentValue() >= 100) {
					setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
				} else if (mainState.percentValue() <= 0) {
					setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
				} else {
					setCellViewState(isOpenOrOn() ? CellView.State.DEFAULT_OPEN_OR_ON : CellView.State.DEFAULT_CLOSE_OR_OFF);
				}
				break;
			default:
				break;
			}
		}
		Log.d(TAG, "updateCell: " + this);
	}

	/**
	 * Stores each changed attribute value in the device state values and updates the main state.
	 * 
	 * @param stateChanges
	 *            the changed device attributes
	 */
	public boolean applyDeviceStateUpdate(List<DeviceAttribute> stateChanges) {
		Log.v(TAG, "applyDeviceStateUpdate: current state: " + this);

		// Keeps the Open_P value from before this batch in mPreOpenPValue.
		if (getDeviceStateValues().containsKey(AttributeName.Open_P)) {
			mPreOpenPValue = (Integer) getDeviceStateValues().get(AttributeName.Open_P);
		}
		// Attributes are applied in list order, so a later entry for the same name wins. The main
		// state ends up as the last listed attribute that setMainState accepts.
		for (DeviceAttribute deviceAttribute : stateChanges) {
			AttributeName attributeName = deviceAttribute.getAttributeName();
			Object oldValue = getDeviceStateValues().get(attributeName);

			// Checked before the put below, because the transition test compares against the
			// stored old value.
			if (mUlLockoutListener != null && isLockoutTransition(deviceAttribute)) {
				mUlLockoutListener.ulLockoutEnabled();
			}

			// Remembers the dim level being replaced; for example, On_P going from 60 to 0 leaves
			// mPreviousDimPercent at 60. A first On_P value, with no old entry, leaves it
			// unchanged.
			if (attributeName == AttributeName.On_P && oldValue != null && oldValue != deviceAttribute.getValue()) {
				mPreviousDimPercent = (Integer) oldValue;
			}

			getDeviceStateValues().put(attributeName, deviceAttribute.getValue());

			this.setMainState(deviceAttribute);
		}

		// Calling getCellViewState also refreshes the cached cell state as part of this check.
		if (getCellViewState() != CellView.State.DEFAULT) {
			isOffline();
		}

		Log.v(TAG, "applyDeviceStateUpdate: update cell:   " + this);

		// Always returns true.
		return true;
	}

	/**
	 * @param value
	 *            Used when jumping to a value on a slider
	 * @param isSliding
	 *            Used during user drag of the cell view.
	 */
	public void operateDevice(int value, boolean isSliding) {
		// Passes Unknown so the action is worked out from the main state or, for lights, from
		// isSliding.
		operateDevice(DeviceAction.Unknown, value, isSliding);
	}

	/**
	 * This does nothing unless the device is a MultiDevice.
	 */
	public void requestDeviceState(boolean fastPoll) {
		// Looks the device up by id on each call and passes the fast poll flag to setMode.
		Device device = Device.findDevice(mDeviceId);
		if (device instanceof MultiDevice) {
			MultiDevice transceiver = (MultiDevice) device;
			transceiver.setMode(fastPoll);
		}
	}

	public void operateDevice(DeviceAction action) {
		operateDevice(action, 0, false);
	}

	/**
	 * @param action
	 *            Device action to be performed.
	 * @param value
	 *            Used when jumping to a value on a slider
	 * @param isSliding
	 *            Used during user drag of the cell view.
	 */
	public void operateDevice(DeviceAction action, int value, boolean isSliding) {

		// Read before the light branch but used only for other devices.
		DeviceAttribute mainState = getMainState();

		Log.d(TAG, "operateDevice: action: " + action + " value: " + value + " useSlider: " + isSliding + " current state: " + this);

		SubDevice subDevice = getSubDeviceProxy();
		// DimmableLight sub devices skip the protocol call and the Firebase logging below. A slide
		// sets the level to value, On and Off force the light on or off, and any other action
		// toggles it.
		if (subDevice instanceof DimmableLight) {
			DimmableLight dimmableLight = (DimmableLight) subDevice;
			if (isSliding) {
				dimmableLight.setDimLevel(value);
			} else {
				if (action == DeviceAction.On) {
					dimmableLight.turnLightOnAuto();
				} else if (action == DeviceAction.Off) {
					dimmableLight.turnLightOffAuto();
				} else {
					dimmableLight.toggleLight();
				}
			}
			return;
		}

		// Only an Unknown action is derived; an explicit action is sent as given.
		if (action == DeviceAction.Unknown) {
			switch (mainState.getAttributeName()) {
			case Open_B:
				action = mainState.booleanValue() ? DeviceAction.Close : DeviceAction.Open;
				break;
			case Open_P:
				// For example, 0 opens, 100 closes, and 40 follows Open_B, where true gives Close.
				// Values outside 0 to 100 leave the action Unknown, so nothing is sent.
				int p = mainState.intValue();
				if (p == 0) {
					action = DeviceAction.Open;
				} else if (p == 100) {
					action = DeviceAction.Close;
				} else if (p > 0 && p < 100) {
					action = (Boolean) getDeviceStateValues().get(AttributeName.Open_B) == true ? DeviceAction.Close : DeviceAction.Open;
				}
				break;
			case On_B:
				if (mainState.booleanValue()) {
					action = DeviceAction.Off;
					// mSlideToDimPercent records the level expected after the toggle: 0 for off,
					// 100 for on.
					mSlideToDimPercent = 0;
				} else {
					action = DeviceAction.On;
					mSlideToDimPercent = 100;
				}
				break;
			case On_P:
				// A drag sends DimPercent with the caller's value; a tap toggles based on On_B.
				if (isSliding) { // user drag the cell
					action = DeviceAction.DimPercent;
				} else if ((Boolean) getDeviceStateValues().get(AttributeName.On_B) == true) { // user tap the cell
					action = DeviceAction.Off;
					mSlideToDimPercent = 0;
				} else {
					action = DeviceAction.On;
					mSlideToDimPercent = 100;
				}
				break;
			// These states cannot be resolved, so the action stays Unknown and no command is sent.
			case Unknown:
			case Fault_I:
				Log.d(TAG, mDeviceId + " operateDevice: " + mDeviceId + " state is " + mainState.getAttributeName() + ", cannot operate");
				break;
			default:
				break;
			}
		}

		if (action != DeviceAction.Unknown) {
			Log.d(TAG, mDeviceId + " operateDevice: " + mDeviceId + " action: " + action + " value: " + value);
			// The command is addressed by device id and sub device tag and carries the caller's
			// value.
			ChannelRegistry.getAcpProtocol().operateDevice(mDeviceId, mSubDeviceTag, action, value);

			// Analytics are logged only for the "GDO" tag and only for Open and Close, matched on
			// the action's string form.
			if (mSubDeviceTag.equals("GDO")) {
				Bundle params = new Bundle();
				// Each logged event carries the logged-in user id.
				params.putString("User_ID", GtoApplication.getLoggedInUserId());

				switch (action.toString()) {
				case "Open":
					Log.d(TAG, "Logging DOOR_OPEN_NORMAL to Firebase");
					FirebaseHelper.logEvent(GtoApplication.getAppContext(), "door_open_normal", params);
					break;
				case "Close":
					Log.d(TAG, "Logging DOOR_CLOSE_NORMAL to Firebase");
					FirebaseHelper.logEvent(GtoApplication.getAppContext(), "door_close_normal", params);
					break;
				default:
					break;
				}
			}
		}

	}

}
