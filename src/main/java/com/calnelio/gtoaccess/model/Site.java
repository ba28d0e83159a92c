/*
 * Holds one site's identity (id, name, sequence number, display order, favorite flag) and an
 * optional Site2 configuration. From that configuration it builds a list of CellData rows, one per
 * sub-device of each device the logged-in user may see. Device, user and invitation lookups scan
 * the configuration's lists, compare ids ignoring case, and return null, zero or false when the
 * configuration is absent. setSiteConfiguration must run before initCells for the cells to reflect
 * a configuration, because initCells returns early without one. Equality and hashing use only the
 * site id, ignoring case.
 */
package com.calnelio.gtoaccess.model;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import app.api.site.BlacklistEntry;
import app.api.site.BaseRecord;
import app.api.site.PendingInvitation;
import app.api.site.Profile;
import app.api.site.Site2;
import app.api.site.SiteVersionKey;
import app.api.site.UserPermission;
import app.device.Device;
import app.device.MultiDevice;
import api.callback.ChannelRegistry;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.view.CellData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Site
{
    /**
     * This is the ID of the dummy site.
     */
    private static final String DUMMY_SITE_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * Display position, shown as the bracketed prefix in toString; the three-argument constructor
     * leaves it at the Java default of 0.
     */
    private int order;

    private String siteId;
    private String siteName;
    private boolean favorited;
    /**
     * Local counter that bumpSequenceNumber keeps in step with the configuration's own sequence.
     */
    private long sequenceNumber;
    /**
     * True only after initCells has run with a non-null configuration; initCells resets it to
     * false when the configuration is missing.
     */
    private boolean cellsInitialized;
    
	/**
	 * Null after the SiteVersionKey and three-argument constructors until setSiteConfiguration is
	 * called, so every lookup checks it first.
	 */
	private Site2 siteConfiguration;

	/**
	 * Copy-on-write, so iterating readers never get a ConcurrentModificationException while
	 * initCells clears and refills it; writes and indexed reads also lock on the list itself.
	 */
	private final List<CellData> cellDataList = new CopyOnWriteArrayList<CellData>();

	public Bitmap mBitmap = null;
	public long mBitmapModified = 0;

	/**
	 * Configuration stays null, so lookups return null or zero and initCells leaves the cells
	 * uninitialized until a configuration is set.
	 */
	public Site( SiteVersionKey siteVersionKey )
	{
		siteConfiguration = null;
		siteId = siteVersionKey.getSiteId().getGuid();
		siteName = siteVersionKey.getName();
		sequenceNumber = siteVersionKey.getNumericId();

		order = 0;
		favorited = false;
		cellsInitialized = false;
	}
	
	/**
	 * Order, favorited and configuration keep their Java defaults: 0, false and null.
	 */
	public Site( String siteId, String siteName, long sequenceNumber )
	{
		this.siteId = siteId;
		this.siteName = siteName;
		this.sequenceNumber = sequenceNumber;
        this.cellsInitialized = false;
	}
	
	/**
	 * Only the int value 1 means favorited: 1 gives true, while 0 or 2 give false.
	 */
	public Site( String siteId, String siteName, long sequenceNumber, Site2 siteConfiguration, int order, int favorited )
	{
		this.siteId = siteId;
		this.siteName = siteName;
		this.sequenceNumber = sequenceNumber;
        this.siteConfiguration = siteConfiguration;
        this.order = order;
		this.favorited = (favorited == 1);
        this.cellsInitialized = false;
	}
	
	/**
	 * Find and return a pending invitee for the given GUID by searching the invitations for this site object.
	 * @param guid the GUID to search for.
	 * @return a pending invitee for the given GUID, or null if not found.
	 */
    private PendingInvitation findPendingInvitee(String guid) {
        PendingInvitation invitee = null;
        
        // With no configuration there is nothing to search, and null is returned.
        if (siteConfiguration != null) {
            for (PendingInvitation invite : siteConfiguration.getInvitations()) {
                if (invite.getGuid().equalsIgnoreCase(guid)) {
                    invitee = invite;
                    break;
                }
            }
        }

        return invitee;
    }
	
	/**
	 * Determines whether or not the given site ID is the dummy site ID.
	 * @param siteId The site ID to check.
	 * @return <code>true</code> if <code>siteId</code> equals the dummy site UUID, otherwise <code>false</code>.
	 */
	public static boolean isDummySiteId(String siteId)
	{
		// Calling equalsIgnoreCase on the constant makes a null argument return false instead of
		// throwing.
		return (DUMMY_SITE_ID.equalsIgnoreCase(siteId));
	}
	
	/**
	 * The dummy site never changes its sequence. Otherwise both the local counter and the
	 * configuration's counter go up by one and are then compared.
	 */
	public void bumpSequenceNumber()
	{
		if (!isDummySite())
		{
			sequenceNumber++;

            if (siteConfiguration != null) {
                siteConfiguration.bumpSequence();

                // A mismatch is only logged, not corrected: local 5 and configuration 7 become 6
                // and 8, and the mismatch is logged.
                if (sequenceNumber != siteConfiguration.getSequence()) {
                    Log.e("Site", "Sequence numbers do not match!");
                }
            }
		}
	}
	
	/**
	 * Two Sites with the same id in different case, or with different names, are equal.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (object instanceof Site)
		{
			Site site = (Site)object;
			
			return siteId.equalsIgnoreCase(site.siteId);
		}
		
		return false;		
	}
    
    /**
     * An index at or past the end of the list returns null instead of throwing.
     */
    public CellData getCellData(int cellIndex)
    {
        synchronized (cellDataList) {
            return cellIndex < cellDataList.size() ? cellDataList.get(cellIndex) : null;
        }
    }
    
    /**
     * Returns the first cell for the device. initCells creates that cell first, with tag 0 and the
     * device name as its text.
     */
    public CellData getCellData(String deviceId)
    {
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        
        synchronized (cellDataList) {
            for (CellData cellData : cellDataList) {
                if (deviceId.equalsIgnoreCase(cellData.getDeviceId())) {
                    return cellData;
                }
            }
        }
        
        return null;
    }
    
    public CellData getCellData(String deviceId, String subDeviceTag)
    {
        // Both ids are required; if either is empty, null is returned without a search.
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(subDeviceTag)) {
            return null;
        }
        
        synchronized (cellDataList) {
            for (CellData cellData : cellDataList) {
                if (deviceId.equalsIgnoreCase(cellData.getDeviceId()) && subDeviceTag.equalsIgnoreCase(cellData.getSubDeviceTag())) {
                    return cellData;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns the live list, not a copy, so callers see the contents that later initCells calls
     * put in.
     */
    public List<CellData> getCellDataList() {
        return cellDataList;
    }
	
	/**
	 * Linear search that stops at the first case-insensitive match; null when there is no
	 * configuration or no match.
	 */
	public Profile getHomeDevice(String deviceId)
	{
	    Profile homeDevice = null;
		
	    if (siteConfiguration != null)
		{
	        for (Profile device : siteConfiguration.getDevices()) {
                if (device.getGuid().equalsIgnoreCase(deviceId)) {
                    homeDevice = device;
                    break;
                }
            }
		} 
		
		return homeDevice;
	}
	
    /**
     * Counts every device whose profile id matches, ignoring case; 0 when there is no
     * configuration.
     */
    public int getNumberOfDevicesOfProfileID(String profileId) {
        int numberOfDevices = 0;
        
        if (siteConfiguration != null) {
            for (Profile device : siteConfiguration.getDevices()) {
                if (device.getProfileId().equalsIgnoreCase(profileId)) {
                    numberOfDevices++;
                }
            }
        }
        
        return numberOfDevices;
    }
    
	public int getOrder() 
	{
		return order;
	}
	
	public long getSequenceNumber() 
	{
		return sequenceNumber;		
	}

    public Site2 getSiteConfiguration() 
    {
        return siteConfiguration;       
    }
	
	public String getSiteId() 
	{
		return siteId;
	}

	public String getSiteName() 
	{
		return siteName;
	}
	
	/**
	 * Linear search of the configuration's users for the first case-insensitive match; null when
	 * none matches or there is no configuration.
	 */
	public UserPermission getUser(String userId) 
	{
		UserPermission user = null;
		
        if (siteConfiguration != null)
        {
            for (UserPermission u : siteConfiguration.getUsers()) 
            {
                if (u.getGuid().equalsIgnoreCase(userId)) 
                {
                    user = u;
                    break;
                }
            }
        }
		
		return user;
	}
	
    /**
     * Users are checked before pending invitations, so an id present in both lists returns the
     * user.
     */
    public BaseRecord getUserOrPendingInvitee(String id) 
    {
        BaseRecord user = getUser(id);
        
        if (user == null) {
            user = findPendingInvitee(id);
        }
        
        if (user == null) {
            Log.w("Site", "getUserOrPendingInvitee:  No such user or pending invitation was found in SiteConfiguration.  memberId " + id);
        }
        
        return user;
    }
	
	@Override
	public int hashCode()
	{
		// Upper-casing keeps the hash consistent with the case-insensitive equals: "ab" and "AB"
		// hash the same.
		return siteId.toUpperCase().hashCode();
	}
    
    public void initCells() {
        Log.d("Site", toString() + " initCells");
        
        // Without a configuration, the cells are marked uninitialized and the existing list is
        // left untouched.
        if (siteConfiguration == null) {
            cellsInitialized = false;
            return;
        }
        
        synchronized (cellDataList) {
            List<Profile> devices = siteConfiguration.getDevices();
            // Snapshot of the previous cells, used to carry per-cell UI state across the rebuild
            // by position.
            List<CellData> oldCellDataList = new ArrayList<CellData>(cellDataList);
            List<CellData> newCellDataList = new ArrayList<CellData>();
            CellData cellData;
            Profile device;
            // Runs across the sub-devices of all visible devices, so each cell gets its position
            // in the final list.
            int cellDataListIndex = 0;
            boolean isFirstCell;
            int subDeviceIndex;
            
            cellsInitialized = true;
            
            for (Iterator<Profile> devicesIterator = devices.iterator(); devicesIterator.hasNext();) 
            {        
                device = devicesIterator.next();
                
                // The device's primary data is split into sub-device tags, and one cell is built
                // per tag.
                List<String> subDeviceTags = ChannelRegistry.getAcpProtocol().splitDeviceConfig(device.getPrimaryData());
                
                // An empty or missing tag list is only logged; processing continues with the
                // device.
                if (subDeviceTags == null || subDeviceTags.size() == 0) {
                    Log.w("Site", "The home device has no subDeviceTags: " + device.getName());
                }
                
                // For each home device in the Site, add a CellData for every device instance (sub-device) of the home device
                if (isDeviceVisibleByUserInThisSite(device.getGuid())) {
                    isFirstCell = true;
                    subDeviceIndex = 0;
                
                    // Both counters advance after each tag. Device A with tags [a0, a1] followed
                    // by device B with [b0] gives list indexes 0, 1, 2 and tags 0, 1, 0.
                    for (Iterator<String> tagsIterator = subDeviceTags.iterator(); tagsIterator.hasNext(); subDeviceIndex++, cellDataListIndex++)
                    {
                        String subDeviceTag = tagsIterator.next();
                        cellData = new CellData(device.getGuid(), device.getProfileId(), subDeviceTag);
                        
                        cellData.mIndex = cellDataListIndex;
                        
                        cellData.setCellViewState(null);
                        cellData.setDeviceStateValues(null);
                        
                        // The first cell stands for the whole device: tag 0, an empty link, and
                        // the device name as text, or the tag when the name is empty.
                        if (isFirstCell)
                        {
                            cellData.mTag = 0;
                            cellData.mLinked = "";
    
                            if (TextUtils.isEmpty(device.getName())) {
                                cellData.mText = subDeviceTag;
                            } else {
                                cellData.mText = device.getName();
                            }
                            
                            isFirstCell = false;                        
                        }
                        else
                        {                       
                            // Later cells show their raw tag text and use their sub-device
                            // position as their tag.
                            cellData.mTag = subDeviceIndex;
                            cellData.mText = subDeviceTag;
                        }
                        
                        // Old state is reused only when the old cell at the same position has the
                        // same device id and tag. If a device is inserted earlier in the list,
                        // positions shift and the shifted cells start with null state.
                        if (cellDataListIndex < oldCellDataList.size()) {
                            // Copy state from the old matching CellData
                            CellData oldCellData = oldCellDataList.get(cellDataListIndex);
                            
                            if (cellData.getDeviceId().equals(oldCellData.getDeviceId()) &&
                                cellData.mTag == oldCellData.mTag) 
                            {
                                cellData.setCellViewState(oldCellData.getCellViewState());
                                cellData.setDeviceStateValues(oldCellData.getDeviceStateValues());
                                cellData.mAnimationStartTime = oldCellData.mAnimationStartTime;
                                cellData.mAnimationClosePulseStartTime = oldCellData.mAnimationClosePulseStartTime;
                                cellData.mAnimationCompleteStartTime = oldCellData.mAnimationCompleteStartTime;
                                cellData.mIsCommandInitiator = oldCellData.mIsCommandInitiator;
                                cellData.mPreviousDimPercent = oldCellData.mPreviousDimPercent;
                                cellData.mSlideToDimPercent = oldCellData.mSlideToDimPercent;
                                cellData.mOperatingStartTime = oldCellData.mOperatingStartTime;
                            }
                        }
                        
                        // Operability is worked out per cell from the logged-in user's current
                        // permissions.
                        cellData.setOperableByUser(isDeviceOperableByUserInThisSite(cellData.getDeviceId()));
        
                        Log.v("Site", toString() + " initCells: " + cellData.toString());
                        
                        newCellDataList.add(cellData);
                    }
                }
            }
            
            // The list is cleared and refilled in place, so the object returned by getCellDataList
            // stays the same.
            cellDataList.clear();
            cellDataList.addAll(newCellDataList);
            
            Log.d("Site", toString() + " initCells: size = " + cellDataList.size());
        }
    }
    
    public boolean isCellsInitialized() {
        return cellsInitialized;
    }
    
    /**
     * False when the logged-in user is not among the configuration's users, when the device is not
     * in the configuration, or when its visibility is not operable.
     */
    public boolean isDeviceOperableByUserInThisSite(String deviceGuid) {
        boolean operable = false;
        UserPermission user = getUser(GtoApplication.getLoggedInUserId());
        
        if (user != null) {
            Profile device = getHomeDevice(deviceGuid);
            
            if (device != null) {
                if (user.getVisibility(deviceGuid).isOperable()) {
                    operable = true;
                }
            }
        }
        
        return operable;
    }
    
    /**
     * Same chain as the operability check, but tested against isShown; initCells uses it to decide
     * which devices get cells.
     */
    public boolean isDeviceVisibleByUserInThisSite(String deviceGuid) {
        boolean visible = false;
        UserPermission user = getUser(GtoApplication.getLoggedInUserId());
        
        if (user != null) {
            Profile device = getHomeDevice(deviceGuid);
            
            if (device != null) {
                if (user.getVisibility(deviceGuid).isShown()) {
                    visible = true;
                }
            }
        }
        
        return visible;
    }
	
	public boolean isDummySite()
	{
		return siteId.equalsIgnoreCase(DUMMY_SITE_ID);
	}

	public boolean isFavorited()
	{
	    return favorited;
	}
    
    /**
     * Removes the first mobile-device entry whose id equals this phone's id. Unlike the other
     * lookups here, this comparison is case-sensitive.
     */
    public void removeMobileDevice() 
    {
        String guid = GtoApplication.getMobileDeviceId();
        Log.d("Site", "removeMobileDevice: " + guid);
        
        if (siteConfiguration != null)
        {
            List<BlacklistEntry> mobileDevices = siteConfiguration.getMobileDevices();
            
            for (int i =0; i < mobileDevices.size(); i++) 
            {
                BlacklistEntry mobileDevice = mobileDevices.get(i);
                
                if (mobileDevice.getGuid().equals(guid)) 
                {
                    // The entry is removed by object, then the loop ends immediately, so iteration
                    // never continues over the modified list.
                    siteConfiguration.getMobileDevices().remove(mobileDevice);
                    break;
                }
            }
        }
    }

    /**
     * The index is found first and removed only after the loop exits. Returns false when there is
     * no configuration or no invitation with that id.
     */
    public boolean removePendingInvitee(String id) 
    {
        boolean removed = false;
        
        if (siteConfiguration != null) {
            List<PendingInvitation> invitees = siteConfiguration.getInvitations();
            int foundIndex = -1;
            PendingInvitation invitee;        
            
            for (int i = 0; i < invitees.size(); i++) {
                invitee = invitees.get(i);
                
                if (invitee.getGuid().equalsIgnoreCase(id)) {
                    foundIndex = i;
                    break;
                }
            }
            
            if (foundIndex == -1) {
                Log.w("Site", "removePendingInvitee:  No such pending invitation in SiteConfiguration.");
            } else {
                invitees.remove(foundIndex);
                
                removed = true;
            }
        }
        
        return removed;
    }
	
	/**
	 * Only the first user with a matching id, ignoring case, is removed; returns false when there
	 * is no configuration or no match.
	 */
	public boolean removeUser(String id) 
	{
	    boolean removed = false;
	    
	    if (siteConfiguration != null) {
    	    List<UserPermission> users = siteConfiguration.getUsers();
    	    int foundIndex = -1;
    	    UserPermission user;    	    
    	    
    	    for (int i = 0; i < users.size(); i++) {
    	        user = users.get(i);
    	        
    	        if (user.getGuid().equalsIgnoreCase(id)) {
    	            foundIndex = i;
    	            break;
    	        }
    	    }
    	    
    	    if (foundIndex == -1) {
    	        Log.w("Site", "removeUser:  No such user in SiteConfiguration.");
    	    } else {
    	        // Remove the user from the list
                users.remove(foundIndex);
                
                removed = true;
    	    }
	    }
	    
	    return removed;
	}
	
	/**
	 * Users are tried before pending invitations, and the result of whichever removal runs is
	 * returned.
	 */
	public boolean removeUserOrPendingInvitee(String id) 
	{
	    boolean removed = false;
	    BaseRecord user = getUser(id);
	    
	    if (user != null) {
	        removed = removeUser(id);
	    } else {
	        user = findPendingInvitee(id);
	        
	        if (user != null) {
	            removed = removePendingInvitee(id);
	        } else {
                Log.w("Site", "removeUserOrPendingInvitee:  No such user or pending invitation was found in SiteConfiguration.  memberId " + id);
	        }
	    }
	    
	    return removed;
	}
    
    /**
     * The refresh runs on a new background thread, which is started only if a configuration exists
     * at the time of the call.
     */
    public void requestStateForAllDevicesInSite() {
        if (siteConfiguration != null) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // The field is read once into a local, so the null check and later use see the
                    // same configuration even if it is replaced meanwhile.
                    Site2 config = siteConfiguration;
                    if (config == null) {
                        return;
                    }
                    
                    List<Profile> devices = config.getDevices();
        
                    if (devices != null && !devices.isEmpty()) {
                        for (Iterator<Profile> iterator = devices.iterator(); iterator.hasNext();) {       
                            // Each profile is registered as a Device, and only MultiDevice
                            // instances are asked to refresh.
                            Device device = Device.registerHomeDevice(iterator.next());
                            
                            if (device instanceof MultiDevice) {
                                ((MultiDevice)device).requestRefresh();
                            }                            
                        }
                    }
                }
            };
            thread.start();
        }
    }
	
	public void setFavorited(boolean favorited) 
	{
	    this.favorited = favorited;
	}

	public void setOrder(int inOrder) 
	{
		order = inOrder;
	}

	public void setSequenceNumber(long sequenceNumber) 
	{
		this.sequenceNumber = sequenceNumber;		
	}
    
    /**
     * A null argument clears the configuration but keeps the id, name and sequence. A non-null one
     * overwrites all three. The cells are not rebuilt; initCells must be called for that.
     */
    public void setSiteConfiguration(Site2 config) 
    {
        siteConfiguration = config;
        
        if (config != null) 
        {
            siteId = config.getGuid();
            siteName = siteConfiguration.getName();
            sequenceNumber = siteConfiguration.getSequence();
        }
    }

	/**
	 * Only the local id changes; the configuration's guid is left as it was.
	 */
	public void setSiteId(String inSiteId) 
	{
		siteId = inSiteId;
	}

	/**
	 * Also writes the name into the configuration, so setSiteConfiguration and toString keep
	 * seeing the same name.
	 */
	public void setSiteName(String inSiteName) 
	{
		siteName = inSiteName;
		
		if (siteConfiguration != null)
		{
		    siteConfiguration.setName(inSiteName);
		}
	}
    
	@Override
	public String toString()
	{
		// For example, order 2, id "x" and name "Home" give "[2] x Home".
		return '[' + Integer.toString(order) + "] " + siteId + ' ' + siteName;
	}

	/**
	 * Builds the dummy site: a new Site2 with the dummy id, owned by the logged-in user. Id, name
	 * and sequence are read back from that configuration.
	 */
	public Site()
	{
		siteConfiguration = new Site2(DUMMY_SITE_ID);
		siteId = siteConfiguration.getGuid();
		siteName = siteConfiguration.getName();
		sequenceNumber = siteConfiguration.getSequence();
        siteConfiguration.setOwnerId(GtoApplication.getLoggedInUserId());
        order = 0;
		favorited = false;
        cellsInitialized = false;
	}
}
