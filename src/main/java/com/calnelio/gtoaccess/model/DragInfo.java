package com.calnelio.gtoaccess.model;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * The local state of a site card being dragged: the item id, the shadow's size and touch point,
 * and the current drag point in the container's coordinates. The edge tests compare the shadow's
 * edges with the container's bounds, so the list scrolls while the shadow reaches past an edge.
 */
public class DragInfo {
    private final long itemId;
    private final Point shadowSize;
    private final Point shadowTouchPoint;
    private final PointF dragPoint;

    public DragInfo(long itemId, Point shadowSize, Point shadowTouchPoint, PointF dragPoint) {
        this.itemId = itemId;
        this.shadowSize = new Point(shadowSize);
        this.shadowTouchPoint = new Point(shadowTouchPoint);
        this.dragPoint = new PointF(dragPoint.x, dragPoint.y);
    }

    public long getItemId() {
        return itemId;
    }

    public void setDragPoint(float x, float y) {
        dragPoint.set(x, y);
    }

    public boolean shouldScrollLeft() {
        return dragPoint.x - shadowTouchPoint.x <= 0;
    }

    public boolean shouldScrollRight(int width) {
        return dragPoint.x + (shadowSize.x - shadowTouchPoint.x) >= width;
    }

    public boolean shouldScrollUp() {
        return dragPoint.y - shadowTouchPoint.y <= 0;
    }

    public boolean shouldScrollDown(int height) {
        return dragPoint.y + (shadowSize.y - shadowTouchPoint.y) >= height;
    }
}
