/*
 * Refreshes the dragged item's row once the RecyclerView's item animations finish after a drag
 * ends. It looks up the item's current adapter position by its id. If the item's view holder still
 * reports another position, it posts a RepositionRunnable; that runnable waits for the next
 * animation round and then lets NotifyAfterAnimation rebind the position. Otherwise it rebinds the
 * position right away.
 */
package com.calnelio.gtoaccess.adapter;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

class DragEndListener implements RecyclerView.ItemAnimator.ItemAnimatorFinishedListener {
    private static final String TAG = "ReorderSitesRecyclrAdpr";
    final long itemId;
    final ReorderSitesRecyclerAdapter adapter;
    final RecyclerView recyclerView;

    DragEndListener(ReorderSitesRecyclerAdapter adapter, long itemId, RecyclerView recyclerView) {
        this.adapter = adapter;
        this.itemId = itemId;
        this.recyclerView = recyclerView;
    }

    @Override
    public void onAnimationsFinished() {
        int pos = adapter.getPositionForId(itemId);
        Log.d(TAG, "onDrag: ACTION_DRAG_ENDED position = " + pos);

        RecyclerView.ViewHolder holderAtPosition = recyclerView.findViewHolderForItemId(itemId);

        /* If the dragged item's holder is not at its new position yet,
         * rebind that position once the pending animations have finished.
         */
        if (holderAtPosition != null && holderAtPosition.getAdapterPosition() != pos) {
            this.recyclerView.post(new RepositionRunnable(this, pos));
        } else {
            adapter.notifyItemChanged(pos);
        }
    }
}
