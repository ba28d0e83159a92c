/*
 * Supplies the drawer's member rows for a site. loadSiteMembers runs from the constructor and
 * keeps the site configuration users whose guid matches the logged-in user id, ignoring case. If
 * the configuration is not loaded, it requests it through getSmpProtocol() instead. When nothing
 * matches, a placeholder Site is the only entry, so the list is never empty after loading. getView
 * inflates a new row on every call, showing the member's name and the logged-in user's profile
 * email as the status text.
 */
package com.calnelio.gtoaccess.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.api.site.PendingInvitation;
import app.api.site.Site2;
import app.api.site.UserPermission;
import app.api.site.SiteContact;
import api.callback.ChannelRegistry;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerMemberListAdapter extends BaseAdapter {
    Activity activity;
    LayoutInflater inflater;

    /**
     * Holds UserPermission entries, or the fallback Site. getView also names PendingInvitation
     * entries; any other type, such as the fallback Site, shows an empty name.
     */
    List<Object> members;

    Site site;

    public DrawerMemberListAdapter(Activity a, Site s) {
        activity = a;
        activity.getResources();
        inflater = LayoutInflater.from(activity);

        site = s;
        loadSiteMembers();
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < members.size()) {
            return members.get(position);
        } else {
            return null;
        }
    }

    public List<Object> getItems() {
        return members;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * No convertView reuse: each call inflates a new row. The status line is the current user's
     * email for every row, not the member's.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View vManageMember = inflater.inflate(
                R.layout.drawer_site_member_item, null);

        final Object siteMember = members.get(position);
        String currentUserStatus = "";
        SiteContact userProfile = UserManager.getInstance().getUserProfile();
        if (userProfile != null) {
            currentUserStatus = userProfile.getEmail();
        }

        String currentUserName = "";
        // A UserPermission row gets its name only while a logged-in user id exists; otherwise the
        // name stays empty.
        if (siteMember instanceof UserPermission && GtoApplication.getLoggedInUserId() != null) {
            currentUserName = ((UserPermission) siteMember).getName();
        } else if (siteMember instanceof PendingInvitation) {
            currentUserName = ((PendingInvitation) siteMember).getInviteeName();
        }

        TextView vTxtMemberName = (TextView) vManageMember
                .findViewById(R.id.member_name_text);
        vTxtMemberName.setText(currentUserName);

        TextView vTxtMemberStatus = (TextView) vManageMember
                .findViewById(R.id.member_status_text);
        vTxtMemberStatus.setText(currentUserStatus);

        return vManageMember;
    }

    @Override
    public int getViewTypeCount() {
        return members.size();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return members.size() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    /**
     * Replaces members on every call. A null current user id matches no one. For example, three
     * users with one matching guid give a single entry. When the configuration is missing, the
     * list holds only the fallback, and the site config is requested for a later reload.
     */
    public void loadSiteMembers() {
        Site2 siteConfiguration = site.getSiteConfiguration();
        if (siteConfiguration != null) {
            siteConfiguration.getOwnerId();
        } else {
            ChannelRegistry.getSmpProtocol().requestSiteConfig(site.getSiteId());
        }

        String currentUserId = GtoApplication.getLoggedInUserId();

        members = new ArrayList<Object>();

        if (siteConfiguration != null) {
            List<UserPermission> allUsers = siteConfiguration.getUsers();
            for (int i = 0; i < allUsers.size(); i++) {
                allUsers.get(i).getGuid();
                if (allUsers.get(i).getGuid().equalsIgnoreCase(currentUserId)) {
                    members.add(allUsers.get(i));
                }
            }
        } else {
            ChannelRegistry.getSmpProtocol().requestSiteConfig(site.getSiteId());
        }

        // fall back to a default site when no member matches
        if (members.size() == 0) {
            Site defaultSite = new Site();
            defaultSite.setSiteId("0");
            defaultSite.setSiteName("Default Site");
            members.add(defaultSite);
        }
    }

    /**
     * Only swaps the site; loadSiteMembers must run again to rebuild members for it.
     */
    public void setSite(Site site) {
        this.site = site;
    }

    @Override
    public boolean isEnabled(int p) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
}
