/*
 * Draws a bitmap, decoded once when the view is built, scaled into a square at the top-left corner
 * whose side follows the height recorded by onSizeChanged. Nothing is drawn until a size is known.
 * The CellData is only held and returned.
 */
package com.calnelio.gtoaccess.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Visual indicator that draws the linked-indicator bitmap as a square whose side is the view's height.
 */

public class LinkedIndicatorView extends View {

    private CellData cellData;
    private Bitmap bitmap;
    private Paint paint = new Paint();

    private RectF bounds;

    public LinkedIndicatorView(Context context, CellData cellData) {
        super(context);
        paint.setAntiAlias(true);
        this.cellData = cellData;
        bitmap = BitmapFactory.decodeResource(getResources(), 2131231139);
    }

    public CellData getCellData() {
        return this.cellData;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bounds == null) return;
        // The height is truncated to int and halved, then doubled below, so an odd height loses
        // one pixel; for example, 37 gives 18 and a 36×36 square.
        int size = (int) bounds.height()/2;
        Rect dstRect = new Rect(0, 0, 2*size, 2*size);
        // A null source rectangle scales the whole bitmap into the square.
        canvas.drawBitmap(bitmap, null, dstRect, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        bounds = new RectF(0, 0, w, h);
    }

}
