/*
 * Shows every site as a card in a horizontal RecyclerView that ReorderSitesRecyclerAdapter can
 * reorder, and scrolls to the position passed in the launching intent. The adapter receives a list
 * of site indices (0 to count-1) rather than the sites themselves. With two or fewer sites, a
 * custom layout manager pads both sides so the cards sit centred on screen.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnelio.gtoaccess.adapter.ReorderSitesRecyclerAdapter;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class ReorderSitesActivity extends BaseLoggedInFragmentActivity {

    public static final String ARG_ITEM_POSITION = "item position";
    public static final String DISPLAY_ITEM_POSITION = "display item position";
    public static final int REQUEST_CODE_REORDER_SITES = 5;
    private int itemPosition;
    private RecyclerView recyclerView;
    /**
     * Index into SiteManager for each card, in display order. It is handed to the adapter as-is.
     */
    private List<Integer> siteIndices = new ArrayList<Integer>();
    private ReorderSitesRecyclerAdapter reorderAdapter;

    private void populateSiteIndices() {
        final SiteManager siteManager = SiteManager.getInstance();
        int numSites = siteManager.getNumSites();
        for (int i = 0; i < numSites; i++) {
            siteIndices.add(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The activity is being destroyed so don't waste any time executing
        // the rest of this method.
        if (isFinishing())
            return;

        final String TAG = "ReorderSitesActivity";
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_reorder_sites);
        Intent intent = getIntent();
        // get the position of the site the user selected
        itemPosition = intent.getIntExtra(ARG_ITEM_POSITION, 0);
        // The list starts empty for each new activity, so on each onCreate it is filled with 0 to
        // numSites-1. For example, three sites give [0, 1, 2].
        if (siteIndices.size() == 0)
            populateSiteIndices();
        TextView lblTitle = (TextView)findViewById(R.id.lbl_title);
        lblTitle.setText(R.string.reorder_sites);
        recyclerView = (RecyclerView) findViewById(R.id.rv_reorder_sites);
        recyclerView.setHasFixedSize(true);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;

        // CardView 's width and view's margins.
        int recyclerViewWidth = (int) getResources().getDimension(R.dimen.cardview_width)
                + (int) getResources().getDimension(R.dimen.reorder_sites_margin) * 2;

        // Total width of all cards including their margins. For example, a 280 px card with 10 px
        // margins takes 300 px, so two sites take 600 px.
        int contentWidth = recyclerViewWidth * siteIndices.size();

        // Centring is only applied for up to two cards. With more, the plain horizontal manager
        // starts the cards at the left edge.
        LinearLayoutManager llm;
        // LinearLayoutManager for alignment(horizontal)
        if (siteIndices.size() <= 2)
            llm = new CustomLayoutManager(this, screenWidth, contentWidth);
        else
            llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        // set horizontal scroll and align center(custom LinearLayoutManager)
        recyclerView.setLayoutManager(llm);

        reorderAdapter = new ReorderSitesRecyclerAdapter(this, siteIndices, recyclerView);
        recyclerView.setAdapter(reorderAdapter);
        // Brings the card for the selected site into view; the default is 0 when no position is
        // passed.
        recyclerView.scrollToPosition(itemPosition);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: button back");
                finish();
            }
        });

    }

    /**
     * Horizontal layout manager that reports equal left and right padding, so that content
     * narrower than the screen is centred.
     */
    public class CustomLayoutManager extends LinearLayoutManager {
        private int parentWidth;
        private int childWidth;

        public CustomLayoutManager(Context context, int parentWidth, int childWidth) {
            super(context, LinearLayoutManager.HORIZONTAL, false);
            this.parentWidth = parentWidth;
            this.childWidth = childWidth;
        }

        @Override
        public int getPaddingLeft() {
            // Half the leftover width. For example, screen 1080 and content 600 give round(540 -
            // 300) = 240 on each side. Content wider than the screen gives a negative value, which
            // is clamped to 0.
            int padding = Math.round(parentWidth / 2f - childWidth / 2f);
            if (padding <= 0) {
                return 0;
            } else {
                return padding;
            }
        }

        @Override
        public int getPaddingRight() {
            // Mirrors the left padding so both sides stay equal.
            return getPaddingLeft();
        }
    }

    @Override
    public void onDestroy() {
        final String TAG = "ReorderSitesActivity";
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

}
