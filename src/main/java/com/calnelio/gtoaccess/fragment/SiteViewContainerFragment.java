package com.calnelio.gtoaccess.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calnelio.gtoaccess.adapter.SiteViewPagerAdapter;
import com.calnelio.gtoaccess.dialog.SiteNameDialogFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.CustomViewPager;
import com.linearproaccess.smartcontrol.R;

import java.util.List;

/**
 * SiteViewContainer Fragment.
 */
public class SiteViewContainerFragment extends BaseLoggedInFragment {

    private static final String TAG = SiteViewContainerFragment.class.getSimpleName();

    private SiteViewPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private int position;
    private boolean retainData;

    public static final String SITE_POSITION = "site_position";
    public static final String RETAIN_DATA = "retain_data";

    private OnFragmentInteractionListener listener;

    /**
     * Uses this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @param position The position which the viewpager is set to.
     * @param retain Retain all the data in each viewpager page.
     *
     * @return A new instance of fragment SiteViewContainerFragment.
     */
    public static SiteViewContainerFragment newInstance(int position, boolean retain) {
        SiteViewContainerFragment fragment = new SiteViewContainerFragment();
        Bundle args = new Bundle();
        args.putInt(SITE_POSITION, position);
        args.putBoolean(RETAIN_DATA, retain);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Refresh the pageAdapter and create a new site and set its name.
     *
     * @param name A given site name.
     */
    public void createNewSiteAndSetName(String name) {
        // Must be called after onCreateView, because pagerAdapter is created there.
        pagerAdapter.createNewSiteAndSetName(name);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Pass the result to the child fragments.
     *
     * @param requestCode requestCode is the same as the requestCode in startActivityForResult.
     * @param resultCode resultCode is the result of an activity.
     * @param data data is the result returned from an activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);

        // Pass the result to each child fragment.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // Every child fragment receives the result, whichever one started the request; null
        // entries in the list are skipped.
        if (fragments != null) {
            for ( Fragment fragment : fragments ) {
                if ( fragment != null ) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        // Reload the viewpager on a successful result for request code 2.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Only request code 2 with RESULT_OK moves the pager to the favorite site; all other
            // results are just forwarded.
            reloadViewpager();
        }
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        try {
            listener = (OnFragmentInteractionListener) ctx;
        } catch (ClassCastException e) {
            throw new ClassCastException(ctx.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Obtain the initial position from a bundle.
        Bundle arguments = getArguments();
        // Without arguments, position stays 0 and retainData false.
        if (arguments != null) {
            position = arguments.getInt(SITE_POSITION);
            retainData = arguments.getBoolean(RETAIN_DATA);
        }

        Log.d(TAG, "mPosition: " + position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_site_view_container, container, false);

        viewPager = (CustomViewPager) view.findViewById(R.id.vp_container);

        // Pass retainData to the ViewPagerAdapter.
        pagerAdapter = new SiteViewPagerAdapter(getChildFragmentManager(), retainData);
        viewPager.setAdapter(pagerAdapter);
        // position is the argument value, or one stored by reloadViewpager(int) before the view
        // existed.
        viewPager.setCurrentItem(position, true);

        // Notify the listener when another site page is selected.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // Only this callback forwards to the listener; the other two are left empty. Nothing
            // is sent once onDetach has cleared the listener.
            @Override
            public void onPageSelected(int position) {
                if (listener != null) {
                    Log.d(TAG, "onPageSelected: " + position);

                    listener.onSiteChanged(position);
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        // The check runs on every resume, so the dialog returns until a non-dummy site exists.
        super.onResume();

        Log.d(TAG, "onResume");

        // Site site name dialog.
        showSiteNameDialog();
    }

    /**
     * Refresh the adapter to update visible content, keeping the given position unchanged.
     */
    public void refreshViewpager(boolean reload, int position) {
        // The position is handed to the adapter only for this one notify. -1 is restored
        // afterwards so later notifications do not carry it. With reload false nothing changes.
        if (reload) {
            pagerAdapter.setNoChange(position);
            pagerAdapter.notifyDataSetChanged();

            // Setting back to -1 after the refresh.
            pagerAdapter.setNoChange(-1);
        }
    }

    /**
     * Reload viewpager and set position to the favorite site.
     */
    public void reloadViewpager() {
        // Initially set the position to 0.
        int sitePosition = 0;

        Site site = SiteManager.getInstance().getFavoriteSite();
        if (site != null) {
            // The favorite's order is used directly as the page index; with no favorite the pager
            // goes to page 0.
            sitePosition = site.getOrder();
        }

        Log.d(TAG, "reloadViewpager: sitePosition: " + sitePosition);

        reloadViewpager(sitePosition);
    }

    /**
     * Move the viewpager to the given position.
     */
    public void setViewpager(int position) {
        // Must be called after onCreateView, because viewPager is used here without a null check.
        this.position = position;
        viewPager.setCurrentItem(position, true);
    }

    /**
     * Display site name dialog for a new site.
     */
    public void showSiteNameDialog() {
        // If non-dummy site is not available, we set Dialog to appear.
        if (!SiteManager.getInstance().hasNonDummySite()) {

            // Check if SiteNameDialogFragment is already created.
            Fragment dialogFragment = getChildFragmentManager().findFragmentByTag("tag_site_name_dialog_fragment");
            // The tag lookup keeps repeated resumes from stacking a second dialog. Because it is
            // not cancelable, back and outside taps do not dismiss it.
            if (!(dialogFragment instanceof SiteNameDialogFragment)) {
                DialogFragment newFragment = SiteNameDialogFragment.newInstance();
                newFragment.setCancelable(false);
                newFragment
                        .show(getChildFragmentManager(), "tag_site_name_dialog_fragment");
            }
        }
    }

    /**
     * Refresh the adapter and set position to the given site.
     */
    public void refreshViewpager(int position) {
        // Unlike reloadViewpager(int), the adapter is kept and only notified. The view must
        // already exist.
        this.position = position;
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(this.position, true);
    }

    /**
     * Reload viewpager and set position to the given site.
     */
    public void reloadViewpager(int position) {
        // Stored before the null check so that onCreateView, which reads this field, opens on this
        // page if the view is not created yet.
        this.position = position;

        // Check if there is no viewpager yet and return.
        if (viewPager == null) {
            return;
        }

        // The adapter may not be created yet.
        if (pagerAdapter != null) {
            // The existing adapter is attached again before the pager moves to the stored
            // position.
            viewPager.setAdapter(pagerAdapter);
        }
        viewPager.setCurrentItem(this.position, true);
    }

    /**
     * An interface for interacting with the the fragment.
     */
    public interface OnFragmentInteractionListener {

        void onSiteChanged(int position);
    }
}
