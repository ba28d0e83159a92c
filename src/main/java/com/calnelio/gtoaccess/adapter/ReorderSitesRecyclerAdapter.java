/*
 * Lets the user reorder sites by dragging rows of a RecyclerView. A long click on a row builds a
 * drag shadow around the last touch point and starts a platform drag that carries a DragInfo. The
 * adapter is the list's drag listener. While the drag hovers over another row, it moves the item
 * in siteIds and in SiteManager and reports the new position to the activity. Near the edges it
 * auto-scrolls the list. The touch listener, the hover point and the current DragInfo are state
 * shared by the touch, drag and scroll callbacks. When the drag ends, DragEndListener rebinds the
 * moved row after the animations settle.
 */
package com.calnelio.gtoaccess.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.DragInfo;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.linearproaccess.smartcontrol.R;

import java.util.List;

/**
 * Item ids are the site ids themselves, so ids and positions map onto each other through siteIds.
 */
public class ReorderSitesRecyclerAdapter extends RecyclerView.Adapter<ReorderSitesRecyclerAdapter.SiteViewHolder>
        implements View.OnDragListener {
    private static final String TAG = "ReorderSitesRecyclrAdpr";
    /**
     * Site ids in display order. The list is reordered in place on each move, so the list the
     * caller passed in changes too.
     */
    private List<Integer> siteIds;
    /**
     * Supplies resources for binding and receives the result intent.
     */
    private Activity activity;

    /**
     * Shared with DragPointOnTouchListener, which overwrites it on every intercepted touch; read
     * through getDragPoint.
     */
    private final PointF dragPoint = new PointF();

    /**
     * Records the last touch location (in RecyclerView coordinates). Drag events do not tell
     * where the finger went down, so this point is used to place the drag shadow under the
     * finger and to seed the DragInfo of a new drag.
     */
    private static class DragPointOnTouchListener implements RecyclerView.OnItemTouchListener {
        final PointF dragPoint;

        public DragPointOnTouchListener(PointF dragPoint) {
            this.dragPoint = dragPoint;
        }
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            dragPoint.set(e.getX(), e.getY());
            // Returning false never takes over the gesture, so rows still get their long clicks;
            // the listener only watches.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    private PointF getDragPoint() {
        // Returns a copy, so a DragInfo that keeps the point is not changed by later touches.
        return new PointF(dragPoint.x, dragPoint.y);
    }

    /**
     * This is here to minimize event chatter. Only a drag location that arrives while the
     * hoverPoint is at MIN_VALUE queues a move; the queued move resets the hoverPoint
     * to MIN_VALUE once it has run, so the next position can trigger another one.
     */
    private final PointF hoverPoint = new PointF(Float.MIN_VALUE, Float.MIN_VALUE);

    /**
     * Marks the hover point as consumed, so the next drag location may queue another move.
     */
    private void resetHoverPoint() {
        hoverPoint.set(Float.MIN_VALUE, Float.MIN_VALUE);
    }


    /**
     * The drag being auto-scrolled. It is set on each drag location and cleared on drop and on
     * drag end; the scroll listener stops scrolling once it is null.
     */
    private DragInfo dragInfo;
    private DragInfo getDragInfo() {
        return dragInfo;
    }

    /**
     * Same value as RecyclerView.SCROLL_STATE_IDLE.
     */
    private final static int SCROLL_IDLE = 0;
    // One scroll step is one density unit in pixels.
    private final int scrollStep = (int) Resources.getSystem().getDisplayMetrics().density;
    /**
     * Last state reported by the scroll listener; scrollIfIdle only scrolls while it is idle.
     */
    private int scrollState = SCROLL_IDLE;

    final int getPositionForId(long itemId) {
        // Returns -1 when the id is not in the list. The id is narrowed to int because getItemId
        // widens Integer site ids.
        return siteIds.indexOf((int)itemId);
    }

    /**
     * Scrolls the list by one step when the drag point asks for it and the list can still
     * scroll in that direction.
     */
    private void autoScroll(RecyclerView recyclerView, DragInfo dragInfo) {

        // Only one axis is handled, chosen by the layout manager, and horizontal wins if both are
        // allowed. The negative direction is tested first, so if the drag point asks for both
        // ways, only the left or upward step happens.
        if (recyclerView.getLayoutManager().canScrollHorizontally()) {
            if (recyclerView.canScrollHorizontally(-1) && dragInfo.shouldScrollLeft()) {
                recyclerView.scrollBy(-this.scrollStep, 0);
                // A scroll shifts rows under the finger, so the hover point is cleared to let the
                // next drag location queue a fresh move.
                resetHoverPoint();
            } else if (recyclerView.canScrollHorizontally(1) && dragInfo.shouldScrollRight(recyclerView.getWidth())) {
                recyclerView.scrollBy(this.scrollStep, 0);
                resetHoverPoint();
            }
        }
        else if (recyclerView.getLayoutManager().canScrollVertically()) {
            if (recyclerView.canScrollVertically(-1) && dragInfo.shouldScrollUp()) {
                recyclerView.scrollBy(0, -this.scrollStep);
                resetHoverPoint();
            } else if (recyclerView.canScrollVertically(1) && dragInfo.shouldScrollDown(recyclerView.getHeight())) {
                recyclerView.scrollBy(0, this.scrollStep);
                resetHoverPoint();
            }
        }
    }

    private void scrollIfIdle(RecyclerView recyclerView) {
        // Does nothing while a fling or user scroll is in progress, so steps are not stacked on an
        // active scroll.
        if (scrollState != SCROLL_IDLE) {
            return;
        }

        DragInfo dragInfo = getDragInfo();
        if (dragInfo != null) {
            autoScroll(recyclerView, dragInfo);
        }
    }

    private boolean moveSite2(int fromPosition, int toPosition) {
        Log.d(TAG, "moveSite: fromPosition = " + fromPosition + "  toPosition = " + toPosition);
        // remove takes the int index overload here, not the Integer element. SiteManager gets the
        // same move, and the method always returns true. Example: ids [7, 3, 9] with fromPosition
        // 0 and toPosition 2 become [3, 9, 7].
        siteIds.add(toPosition, siteIds.remove(fromPosition));

        SiteManager manager = SiteManager.getInstance();
        manager.moveSite(fromPosition, toPosition);
        return true;
    }

    public ReorderSitesRecyclerAdapter(Activity activity, List<Integer> siteIds, RecyclerView recyclerView) {
        super();
        this.activity = activity;
        this.siteIds = siteIds;

        // Stable ids let findViewHolderForItemId and the DragInfo item id follow a row while it
        // changes position.
        setHasStableIds(true);

        // One listener handles drag events for the whole list, not one per row.
        recyclerView.setOnDragListener(this);
        recyclerView.addOnItemTouchListener(new DragPointOnTouchListener(dragPoint));

        // Keeps auto-scrolling an ongoing drag while the list is idle.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                scrollState = newState;

                // A drag that is still active resumes auto-scrolling as soon as a fling or user
                // scroll settles.
                if (newState == SCROLL_IDLE) {
                    scrollIfIdle(recyclerView);
                }
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                // scrollBy in autoScroll also reports here, so each step posts the next one. The
                // loop runs while dragInfo is set, the list can still scroll and the drag point
                // asks for it.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollIfIdle(recyclerView);
                    }
                });
            }
        });
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        if (!(event.getLocalState() instanceof DragInfo)) {
            // Not our drag.
            return false;
        }

        // This listener is registered only on the RecyclerView in the constructor, so the view is
        // that list.
        RecyclerView recyclerView = (RecyclerView) view;

        DragInfo thisDragInfo = (DragInfo) event.getLocalState();
        long itemId = thisDragInfo.getItemId();

        switch(event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Rebinds the dragged row as the drag begins.
                notifyItemChanged(recyclerView.findViewHolderForItemId(itemId).getAdapterPosition());
                break;

            case DragEvent.ACTION_DRAG_LOCATION:

                float recyclerX = event.getX();
                float recyclerY = event.getY();
                int fromPosition = getPositionForId(itemId);
                int toPosition;

                View over = recyclerView.findChildViewUnder(event.getX(), event.getY());
                // -1 when the point is over no row, such as a gap or the area past the last item;
                // no move is queued then, but auto-scroll still runs below.
                toPosition = over != null ? recyclerView.getChildViewHolder(over).getAdapterPosition() : -1;

                Log.d(TAG, "onDrag: ACTION_DRAG_LOCATION: itemId = " + itemId + "  fromPosition = " + fromPosition + "  toPosition = " + toPosition);

                if (toPosition >= 0 && fromPosition != toPosition) {

                    final RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
                    // Read before the point is overwritten: true means no move callback is
                    // pending. The point is updated on every event, so a pending callback uses the
                    // latest location.
                    boolean hoverIsMin = hoverPoint.equals(Float.MIN_VALUE, Float.MIN_VALUE);
                    hoverPoint.set(recyclerX, recyclerY);

                    // Only the first location after a reset queues a callback; later ones just
                    // update hoverPoint until the callback clears it.
                    if (hoverIsMin) {

                        // Move the item once the running animations have finished.
                        itemAnimator.isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                            @Override
                            public void onAnimationsFinished() {
                                // If autoScroll cleared the point in the meantime, the rows may
                                // have moved under it, so nothing happens here and the next
                                // location queues a new attempt.
                                if (hoverPoint.equals(Float.MIN_VALUE,
                                        Float.MIN_VALUE)) {
                                    return;
                                }

                                // Positions are looked up again because earlier moves or scrolling
                                // may have changed them since the event arrived.
                                final int fromPosition = getPositionForId(itemId);
                                View over = recyclerView.findChildViewUnder(
                                        hoverPoint.x,
                                        hoverPoint.y);
                                if (over != null) {
                                    final int toPosition = recyclerView
                                            .getChildViewHolder(over)
                                            .getAdapterPosition();

                                    // The data moves at once, but notifyItemMoved is posted so
                                    // that the adapter change reaches the list after this animator
                                    // callback returns. Example: dragging the item at 1 over the
                                    // row at 3 moves it to 3, and setResult reports 3.
                                    if (fromPosition != toPosition && moveSite2(fromPosition, toPosition)) {
                                        recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d(TAG, "notifyItemMoved: fromPosition = " + fromPosition + "  toPosition = " + toPosition);
                                                notifyItemMoved(fromPosition, toPosition);
                                                // The result is replaced on each move, so it holds
                                                // the target of the last move.
                                                setResult(toPosition);
                                            }
                                        });
                                    }
                                }

                                // Cleared after every attempt, moved or not, so the next drag
                                // location can queue another one.
                                resetHoverPoint();
                            }
                        });
                    }
                }
                // Keep on auto-scrolling this item to the appropriate position (if needed).
                dragInfo = thisDragInfo;
                // The event's DragInfo becomes the shared dragInfo so the scroll listener can keep
                // scrolling between drag events; its drag point is the current location.
                dragInfo.setDragPoint(recyclerX, recyclerY);
                autoScroll(recyclerView, dragInfo);
                break;

            case DragEvent.ACTION_DROP:
                Log.d(TAG, "onDrag: ACTION_DROP");
                // Clearing dragInfo stops the auto-scroll loop driven by the scroll listener.
                dragInfo = null;
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                dragInfo = null;
                Log.d(TAG, "onDrag: ACTION_DRAG_ENDED");

                RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
                // The final rebind of the dragged row waits for pending move animations, through
                // DragEndListener.
                itemAnimator.isRunning(new DragEndListener(ReorderSitesRecyclerAdapter.this, itemId, recyclerView));
                break;
        }
        return true;
    }

    public void setResult(int pos) {
        Intent intent = new Intent();
        // The position goes back with RESULT_OK under the extra key "display item position".
        intent.putExtra("display item position", pos);

        activity.setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void onBindViewHolder(SiteViewHolder holder, final int position) {
        SiteManager siteManager = SiteManager.getInstance();
        // The site is read from SiteManager by position, not through siteIds.
        Site site = siteManager.getSite(position);

        Log.d(TAG, "onBindViewHolder:  " + position + "  name = " + site.getSiteName());
        SiteViewGroup siteView = holder.getSiteView();

        site.initCells();
        siteView.setSiteData(site);
        siteView.initCells();

        holder.getSiteNameLabel().setText(site.getSiteName());
        holder.getNameLabel().setText(site.getSiteName());

        // Side margins depend on the number of cells in the first row.
        int numCells = siteView.getCellViewNumber(0);
        // A first row with 5 or more cells gets reorder_sites_side_margin on both sides, and 4 or
        // fewer get the small margin. Dimensions are pixel floats truncated to int.
        int margin = (int) (numCells >= 5 ? activity.getResources().getDimension(R.dimen.reorder_sites_side_margin) : activity.getResources().getDimension(R.dimen.reorder_sites_small_side_margin));
        int topMargin = (int) activity.getResources().getDimension(R.dimen.margin);
        siteView.setPadding(margin, topMargin, margin, 0);

        SiteManager siteHandler = SiteManager.getInstance();
        Site favSite = siteHandler.getFavoriteSite();

        // The favourite row is found by comparing the favourite site's order with the bound
        // position. Both icons always get the same on or off image.
        if (favSite != null && favSite.getOrder() == position) {
            holder.getSiteFavoriteIcon().setImageResource(R.drawable.ic_favorite_change_on);
            holder.getFavoriteIcon().setImageResource(R.drawable.ic_favorite_change_on);
        } else {
            holder.getSiteFavoriteIcon().setImageResource(R.drawable.ic_favorite_change_off);
            holder.getFavoriteIcon().setImageResource(R.drawable.ic_favorite_change_off);
        }

        FavoriteUtil.favoriteSiteFromReorderSites(this, holder.getFavoriteIcon(), holder.getSiteFavoriteIcon(), position);
    }

    @Override
    public SiteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder ");

        // Every row uses the same layout, so viewType is ignored.
        View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.site_recyclerview, parent, false);
        SiteViewHolder headerHolder = new SiteViewHolder(header, this);

        // The holder is the row's long-click listener, which starts the drag.
        header.setOnLongClickListener(headerHolder);
        return headerHolder;
    }

    @Override
    public int getItemCount() {
        return siteIds.size();
    }

    @Override
    public long getItemId(int position) {
        // The site id is the stable item id; getPositionForId maps it back through siteIds.
        return siteIds.get(position).intValue();
    }

    /*
     *  Holds one site row; a long click on it starts dragging the site.
     */
    class SiteViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        private final TextView siteNameLabel;
        private final TextView nameLabel;
        private final ImageView favoriteIcon;
        private final ImageView siteFavoriteIcon;
        private final SiteViewGroup siteView;
        /**
         * Gives the holder the shared drag point and lets it rebind its row when a drag starts.
         */
        private final ReorderSitesRecyclerAdapter adapter;

        public SiteViewHolder(View view, ReorderSitesRecyclerAdapter adapter) {
            super(view);

            this.adapter = adapter;
            siteView = (SiteViewGroup) view.findViewById(R.id.svg_site);
            siteNameLabel = (TextView) view.findViewById(R.id.lbl_site_name);
            nameLabel = (TextView) view.findViewById(R.id.lbl_name);
            siteFavoriteIcon = (ImageView) view.findViewById(R.id.iv_site_favorite);
            favoriteIcon = (ImageView) view.findViewById(R.id.iv_favorite);
        }

        public ImageView getFavoriteIcon() {
            return favoriteIcon;
        }

        public TextView getNameLabel() {
            return nameLabel;
        }

        public View.DragShadowBuilder createDragShadow(View view, Point dragOffset) {
            return new DragThumbBuilder(view, dragOffset);
        }

        public ImageView getSiteFavoriteIcon() {
            return siteFavoriteIcon;
        }

        public TextView getSiteNameLabel() {
            return siteNameLabel;
        }

        public SiteViewGroup getSiteView() {
            return siteView;
        }

        /**
         * Shadow builder that keeps the touch point at the given offset inside the view.
         */
        private class DragThumbBuilder extends View.DragShadowBuilder {
            /**
             * Touch offset inside the shadow, copied at construction so later changes to the
             * caller's Point do not affect it.
             */
            final Point touchOffset = new Point();

            public DragThumbBuilder(View thumb, Point touchPoint) {
                super(thumb);
                this.touchOffset.set(touchPoint.x, touchPoint.y);
            }

            @Override
            public void onDrawShadow(Canvas canvas) {
                super.onDrawShadow(canvas);
            }

            @Override
            public void onProvideShadowMetrics(Point size, Point touchPoint) {
                View thumbView = getView();

                // The shadow is as large as the row, with the finger at the stored offset. If
                // getView returns null, size and touchPoint keep the values they already had.
                if (thumbView != null) {
                    size.set(thumbView.getWidth(), thumbView.getHeight());
                    touchPoint.set(touchOffset.x, touchOffset.y);
                } else {
                    Log.e(TAG, "Asked for drag thumb metrics but view is null");
                }
            }
        }

        /**
         * Builds the drag shadow with the touch point relative to this item's origin.
         */
        public final void beginDrag() {
            PointF dragPoint = adapter.getDragPoint();

            /*
             * itemView.getX() and itemView.getY() are relative to the parent (the recyclerView);
             * the touch point is converted to this view's own coordinates.
             */

            int originX = (int) (dragPoint.x - itemView.getX());
            int originY = (int) (dragPoint.y - itemView.getY());
            // Example: a touch at (120, 340) in the list over a row placed at (0, 300) gives an
            // origin of (120, 40), so the shadow stays under the finger.
            Point origin = new Point(originX, originY);

            startDragWithBuilder(createDragShadow(itemView, origin));
        }

        /**
         * Starts the drag; the DragInfo passed as local state carries the item id, the shadow
         * metrics and the drag point in container coordinates.
         */
        public final void startDragWithBuilder(View.DragShadowBuilder shadowBuilder) {
            Point dragShadowDims = new Point();
            Point touchPoint = new Point();

            // The builder is asked for its metrics directly, so the DragInfo gets the same size
            // and offset the builder reports for the shadow.
            shadowBuilder.onProvideShadowMetrics(dragShadowDims, touchPoint);

            Log.d(TAG, "startDrag: getItemId = " + getItemId());
            // No clip data is passed. The DragInfo local state is what onDrag checks before it
            // accepts the drag, and flags 0 keep the drag inside this app.
            itemView.startDrag(null, shadowBuilder, new DragInfo(getItemId(), dragShadowDims, touchPoint, adapter.getDragPoint()), 0);

            // Rebinds the row as its drag starts.
            adapter.notifyItemChanged(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            Log.d(TAG, "onLongClick");
            beginDrag();
            // Returning true consumes the long click.
            return true;
        }
    }

}
