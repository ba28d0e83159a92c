/*
 * Last step of the drag-end chain: when the animations awaited by RepositionRunnable finish, it
 * rebinds the stored position through the DragEndListener's adapter.
 */
package com.calnelio.gtoaccess.adapter;

import androidx.recyclerview.widget.RecyclerView;

class NotifyAfterAnimation implements RecyclerView.ItemAnimator.ItemAnimatorFinishedListener {
    final RepositionRunnable repositionRunnable;

    NotifyAfterAnimation(RepositionRunnable repositionRunnable) {
        this.repositionRunnable = repositionRunnable;
    }

    @Override
    public void onAnimationsFinished() {
        repositionRunnable.dragEndListener.adapter.notifyItemChanged(repositionRunnable.position);
    }
}
