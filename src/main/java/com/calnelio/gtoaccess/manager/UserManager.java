/*
 * Derives a member's role on a site from the site configuration's owner id and user permission
 * list, and holds the logged-in user's contact profile. The static role helpers need no instance;
 * getInstance exists only for the profile field. Guid comparisons ignore case, and in both
 * getMemberRole overloads the owner check comes before any admin check.
 */
package com.calnelio.gtoaccess.manager;

import app.api.site.PendingInvitation;
import app.api.site.Site2;
import app.api.site.SiteContact;
import app.api.site.UserPermission;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.model.Site;

import java.util.List;

public class UserManager
{
    public enum MemberRole { OWNER, ADMINISTRATOR, REGULAR, UNKNOWN };

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes the single construction happen once even under concurrent calls.
     */
    private static class InstanceHolder
    {
        private static final UserManager INSTANCE = new UserManager();
    }

    public static UserManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    /**
     * When no user is logged in, this returns UNKNOWN without looking at the site.
     */
    public static MemberRole getLoggedInUserRole(Site site)
    {
        final String guid = GtoApplication.getLoggedInUserId();
        if (guid == null)
        {
            return MemberRole.UNKNOWN;
        }

        return UserManager.getMemberRole(guid, site);
    }

    /**
     * Returns UNKNOWN for a null guid or site, a site without configuration, a guid absent from
     * the user list, or a matching non-admin entry flagged as a null guid. Otherwise it returns
     * OWNER, ADMINISTRATOR or REGULAR. The first matching permission decides, so a later duplicate
     * entry is ignored.
     */
    public static MemberRole getMemberRole(final String guid, final Site site)
    {
        if (guid == null || site == null)
        {
            return MemberRole.UNKNOWN;
        }

        final Site2 siteConfig = site.getSiteConfiguration();
        if (siteConfig == null)
        {
            return MemberRole.UNKNOWN;
        }

        final List<UserPermission> permissions = siteConfig.getUsers();

        final String ownerGuid = siteConfig.getOwnerId();

        if (guid.equalsIgnoreCase(ownerGuid))
        {
            return MemberRole.OWNER;
        }

        for (UserPermission permission : permissions)
        {
            if (guid.equalsIgnoreCase(permission.getGuid()))
            {
                if (permission.isAdmin())
                {
                    return MemberRole.ADMINISTRATOR;
                }
                else if (permission.isNullGuid())
                {
                    return MemberRole.UNKNOWN;
                }

                return MemberRole.REGULAR;
            }
        }

        return MemberRole.UNKNOWN;
    }

    /**
     * Gives the role for a list entry rather than a guid: a UserPermission or PendingInvitation
     * supplies the guid and admin flag, and any other object falls through to REGULAR. Unlike the
     * String overload, it never returns UNKNOWN and needs a site with a configuration. Java picks
     * this overload only when the argument's static type is not String.
     */
    public static MemberRole getMemberRole(final Object object, final Site site)
    {
        String ownerGuid = site.getSiteConfiguration().getOwnerId();

        String guid = null;
        boolean isAdmin = false;
        if (object instanceof UserPermission)
        {
            UserPermission user = (UserPermission) object;
            guid = user.getGuid();
            isAdmin = user.getAdmin();
        }
        else if (object instanceof PendingInvitation)
        {
            PendingInvitation invitation = (PendingInvitation) object;
            guid = invitation.getGuid();
            isAdmin = invitation.isAdmin();
        }

        if (guid != null && guid.equalsIgnoreCase(ownerGuid))
        {
            return MemberRole.OWNER;
        }
        else if (isAdmin)
        {
            return MemberRole.ADMINISTRATOR;
        }

        return MemberRole.REGULAR;
    }

    public static boolean isLoggedInUserAdminOrOwner(Site site)
    {
        final MemberRole role = getLoggedInUserRole(site);

        return role == MemberRole.ADMINISTRATOR || role == MemberRole.OWNER;
    }

    public static boolean isLoggedInUserOwner(Site site)
    {
        final MemberRole role = getLoggedInUserRole(site);

        return role == MemberRole.OWNER;
    }

    private SiteContact userProfile;

    public SiteContact getUserProfile()
    {
        return userProfile;
    }

    public void setUserProfile(SiteContact userProfile)
    {
        this.userProfile = userProfile;
    }

    private UserManager()
    {

    }
}
