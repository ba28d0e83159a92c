/*
 * Posted by DragEndListener. When run, it waits for the running item animations to end and then
 * hands its stored position to NotifyAfterAnimation for rebinding.
 */
package com.calnelio.gtoaccess.adapter;

class RepositionRunnable implements Runnable {
    final DragEndListener dragEndListener;

    final int position;

    RepositionRunnable(DragEndListener dragEndListener, int position) {
        this.dragEndListener = dragEndListener;
        this.position = position;
    }

    @Override
    public void run() {

        dragEndListener.recyclerView.getItemAnimator().isRunning(new NotifyAfterAnimation(this));
    }
}
