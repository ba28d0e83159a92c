/*
 * Lists the user's non-dummy sites. A tap returns the chosen row to the caller as an activity
 * result. Swiping a row, or tapping its remove icon after the remove button has shown the icons,
 * opens SiteMenuDialogFragment. The dialog's mode depends on whether the logged-in user owns the
 * site and what the site contains. When the dialog is confirmed, the activity deletes or leaves
 * the site through the site API and finishes. showSiteMenu stores the chosen site and role in
 * fields, and the dialog callback reads them later, so the callback relies on showSiteMenu having
 * run first.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import api.callback.ChannelRegistry;
import api.callback.SiteManagementProtocol;
import app.api.site.Site2;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.SiteMenuDialogFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.SwipeDismissListViewTouchListener;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class PlacesViewActivity extends BaseLoggedInFragmentActivity implements
        SiteMenuDialogFragment.OnFragmentInteractionListener {
    
    /**
     * Result extra key; its value is the tapped row's position among the listed (non-dummy) rows.
     */
    public static final String SITE_INDEX_SELECTED = "site_index_selected";
    public static final int REQUEST_CODE_PLACE_SELECT = 6;

    private SitePlacesAdapter adapter;
    /**
     * Static, and reassigned from ChannelRegistry on every onCreate.
     */
    private static SiteManagementProtocol siteApi;
    private SwipeDismissListViewTouchListener swipeListener;
    private ListView listView;
    private SiteManager siteManager;
    /**
     * selectedSite and memberRole are written by showSiteMenu and read back in
     * onSiteMenuDialogFragmentInteraction when the dialog answers.
     */
    private Site selectedSite;
    private UserManager.MemberRole memberRole;

    /**
     * Builds every row view once, up front, and hands out the same View objects from getView. Row
     * state such as the remove icon's visibility therefore stays on the cached view, and the
     * activity can reach the views directly through the views list.
     */
    class SitePlacesAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        // each view of the list view
        private List<View> views = new ArrayList<View>();

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        public SitePlacesAdapter(Context context, FragmentManager fragmentManager) {
            inflater = LayoutInflater.from(context);
            buildViews();
        }

        /**
         * Walks all sites in SiteManager order and skips dummy sites. The position of a row can
         * therefore be lower than the site's index in SiteManager when a dummy site comes before
         * it.
         */
        private void buildViews() {
            SiteManager siteManager = SiteManager.getInstance();
            for (int index = 0; index < siteManager.getNumSites(); index++) {
                Site site = siteManager.getSite(index);
                if (site.isDummySite())
                    continue;
                View convertView = inflater.inflate(R.layout.dv_list_item_place, null);
                if (convertView != null) {
                    TextView txt_siteName = (TextView)convertView.findViewById(R.id.txt_place_name);
                    TextView lbl_remove = (TextView)convertView.findViewById(R.id.lbl_remove);
                    txt_siteName.setText(site.getSiteName());
                    // The remove label reads "remove" only when the logged-in user id matches the
                    // owner id, ignoring case; otherwise it reads "leave". For example, user "ABC"
                    // and owner "abc" gives remove. A null configuration or an empty user id
                    // always gives leave.
                    boolean isMySite = false;
                    if (site.getSiteConfiguration() != null) {
                        String ownerId = site.getSiteConfiguration().getOwnerId();
                        String userId = GtoApplication.getLoggedInUserId();
                        if (!TextUtils.isEmpty(userId))
                            isMySite = userId.equalsIgnoreCase(ownerId);
                    }
                    if (isMySite) {
                        lbl_remove.setText(R.string.button_remove_site);
                    } else {
                        lbl_remove.setText(R.string.button_leave_site);
                    }
                    views.add(convertView);
                }
            }
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ignores convertView and returns the cached row, so recycling never rebinds content.
            return views.get(position);
        }

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places_view);
        siteApi = ChannelRegistry.getSmpProtocol();
        siteManager = SiteManager.getInstance();
        adapter = new SitePlacesAdapter(getApplicationContext(), getSupportFragmentManager());
        listView = (ListView) findViewById(R.id.lv_places_view);
        // With no rows, no adapter, click listener or swipe listener is attached, and
        // swipeListener stays null.
        if (adapter.getCount() > 0) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returns the row position to the caller under SITE_INDEX_SELECTED and closes.
                    Intent intent = new Intent();
                    intent.putExtra(SITE_INDEX_SELECTED, position);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            swipeListener = new SwipeDismissListViewTouchListener(listView,
                    new SwipeDismissListViewTouchListener.DismissCallbacks() {

                        @Override
                        public boolean canDismiss(int position) {
                            return true;
                        }

                        @Override
                        public boolean canRemove(int position) {
                            return true;
                        }

                        @Override
                        public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        }

                        // Tapping the revealed remove action of a swiped row opens the same menu
                        // as the remove icon.
                        @Override
                        public void onTapRemove(int position, int num) {
                            showSiteMenu(position);
                        }

                        @Override
                        public void onTapFavorite(int position, int num) {
                        }
                    });
            swipeListener.setFraction(3);
            listView.setOnTouchListener(swipeListener);
            listView.setOnScrollListener(swipeListener.makeScrollListener());
        }
        
        findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Each press toggles every row. A hidden icon is shown and given a click listener
                // for its row, and a shown icon is hidden. Each row's swipe state is reset first
                // so a swiped row doesn't stay open.
                for(int i = 0; i<adapter.getCount(); i++){
    				View v = adapter.getView(i, null, null);
    				swipeListener.resetView(v);
    				ImageView iv_remove = (ImageView)v.findViewById(R.id.remove_place);
    				if(iv_remove.getVisibility() == View.GONE){
    					iv_remove.setVisibility(View.VISIBLE);
    					setRemoveClickListener(iv_remove, i);
    				}else{
    					iv_remove.setVisibility(View.GONE);
    				}
    			}	
			}
       	});

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    
    private void setResultOk() {
        setResult(RESULT_OK);
    }
    
    private void showSiteMenu(int position) {
        // Looks up the site by list position in SiteManager. It also works out the user's role and
        // closes the row's swipe before deciding which dialog to show.
        selectedSite = siteManager.getSite(position);
        memberRole = UserManager.getMemberRole(GtoApplication.getLoggedInUserId(), selectedSite);
        View v = adapter.views.get(position);
        swipeListener.resetView(v);
        
        if (selectedSite.isDummySite())
            return;
        // Owners get value 3 (tag "Remove site") when the site has no devices and exactly one
        // user, and value 2 (tag "Remove site warning") otherwise. Everyone else gets value 4 (tag
        // "Leave site").
        if (memberRole == UserManager.MemberRole.OWNER) {
        	
            Site2 siteInfo = selectedSite.getSiteConfiguration();
            if (siteInfo.getDevices().size() == 0 && siteInfo.getUsers().size() == 1) {
                SiteMenuDialogFragment fragment = SiteMenuDialogFragment
                		.newInstance(3, selectedSite.getSiteName());
                fragment.show(getSupportFragmentManager(), "Remove site");
            } else {
            	SiteMenuDialogFragment fragment = SiteMenuDialogFragment
            			.newInstance(2, selectedSite.getSiteName());
            	fragment.show(getSupportFragmentManager(), "Remove site warning");
            }
        } else {
            SiteMenuDialogFragment fragment = SiteMenuDialogFragment
            		.newInstance(4, selectedSite.getSiteName());
            fragment.show(getSupportFragmentManager(), "Leave site");
        }
    }
    
    private void setRemoveClickListener(View butRemove, final int position) {
    	butRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                showSiteMenu(position);
			}
		});
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Sets RESULT_OK with no data on every resume, so leaving by the back button also reports
		// OK, but without SITE_INDEX_SELECTED.
		setResultOk();
	}

	@Override
	protected void onPause() {
		super.onPause();		
	}

	@Override
	public void onSiteMenuDialogFragmentInteraction(boolean confirm) {
		// A cancelled dialog leaves the activity open.
		if (! confirm)
			return;
        // Owners delete the site (passing false to deleteSite) and other members quit it. Both use
        // the site chosen in showSiteMenu, and the activity finishes right after the call.
        if (memberRole == UserManager.MemberRole.OWNER) {
            siteApi.deleteSite(selectedSite.getSiteId(), false);
        } else {
            siteApi.quitSite(selectedSite.getSiteId());
        }
        finish();
	}

	@Override
	public void onSiteMenuDialogFragmentInteraction(boolean confirm, int siteIndex, int deviceInstanceId) {

	}

}
