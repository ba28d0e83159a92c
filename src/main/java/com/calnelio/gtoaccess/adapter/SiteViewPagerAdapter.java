package com.calnelio.gtoaccess.adapter;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.manager.SiteManager;

public class SiteViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Constant used to specify that getItemPosition should always force getItem
     * to be called.
     */
    public static final int NOCHANGE_ALWAYS_REFRESH = -1;

    public static final int NOCHANGE_DO_NOT_REFRESH = -1;

    /**
     * A value of zero or greater indicates that only the specified position
     * is kept unchanged; every other position is refreshed.
     */
    private int noChangeMode = NOCHANGE_DO_NOT_REFRESH;

    // Last seen site count; -1 until getCount has run once
    private int cachedNumSites = -1;

    /**
     * Compared with hasNonDummySite on each getCount; a change triggers a refresh just like a
     * change in count.
     */
    private boolean cachedHasNonDummySite;

    private boolean forceRefresh;

    private SiteViewFragment currentFragment;

    /**
     * @param fm fragment manager
     */
    public SiteViewPagerAdapter(FragmentManager fm, boolean forceRefresh) {
        super(fm);

        this.forceRefresh = forceRefresh;
    }

    /**
     * Does nothing until getItem(0) has run and set currentFragment.
     */
    public void createNewSiteAndSetName(String name) {
        if (currentFragment != null) {
            currentFragment.createNewSiteAndSetName(name);
        }
    }


    @Override
    public int getCount() {
        SiteManager manager = SiteManager.getInstance();
        int numSites = manager.getNumSites();
        boolean hasNonDummy = manager.hasNonDummySite();
        // The first call only records the values, because cachedNumSites is still -1 then.
        boolean refreshAllPage = (cachedNumSites != -1 && (cachedNumSites != numSites || cachedHasNonDummySite != hasNonDummy));

        cachedNumSites = numSites;
        cachedHasNonDummySite = hasNonDummy;

        // Cause a pager view refresh
        if (refreshAllPage) {
            notifyDataSetChanged();
        }

        return cachedNumSites;
    }

    @Override
    public Fragment getItem(int position) {
        Log.d("SiteViewPagerAdapter", "getItem: " + position);

        // A new fragment is created on every call, and forceRefresh is passed to each one.
        SiteViewFragment siteViewFragment = SiteViewFragment.newInstance(position, forceRefresh);

        // Keep the first fragment for createNewSiteAndSetName.
        if (position == 0)
            currentFragment = siteViewFragment;

        return siteViewFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        int position = ((SiteViewFragment) object).getPosition();

        int result;
        // && binds tighter than ||. Example: with mode 2, position 2 gets -1 and every other
        // position gets -2.
        if (noChangeMode >= 0 && noChangeMode != position || noChangeMode == NOCHANGE_ALWAYS_REFRESH) {
            // POSITION_NONE
            result = -2;
        } else {
            // POSITION_UNCHANGED
            result = -1;
        }

        Log.d("SiteViewPagerAdapter", "getItemPosition: "
                + position + "  mNoChange: "
                + noChangeMode + "  result: " + result);

        return result;
    }

    /**
     * Sets the noChangeMode field. When set, the getItemPosition override will
     * instruct the view pager to keep the provided position from being
     * refreshed.
     *
     * @param mode the no refresh mode flag
     */
    public void setNoChange(int mode) {
        // Takes effect on the next getItemPosition calls.
        noChangeMode = mode;
    }

}
