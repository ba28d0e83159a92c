/*
 * Draws one cell of a grid: a cell icon scaled into a square sized from the view height, a device
 * icon in a smaller rectangle whose shape depends on the device type, and optional status
 * indicators. onDraw switches on the cell state kept in mCellData. Resting states draw the stored
 * bitmaps, and animated states call the animate methods, which pick an image frame from the time
 * since a start time set by startInActionOpenOrClose or the setters, then call postInvalidate to
 * request the next frame. On the launch-pad path, when an animation runs out, the state moves to
 * IN_ACTION_OPEN_OR_ON or IN_ACTION_CLOSE_OR_OFF, the icons are refreshed and the listener is
 * told. drawCompletedState then moves the cell on to a DEFAULT state. Layout rectangles are cached
 * and rebuilt only when the bounds change.
 */
package com.calnelio.gtoaccess.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import app.device.DimmableLight;
import app.device.SubDevice;

import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.util.ImageAssets;

public class BubbleView extends CellView {
    /**
     * Milliseconds after completeStartTime at which a cell that is not a DimmableLight leaves the
     * completed state for its DEFAULT state.
     */
    public static final int COMPLETE_ANIMATION_TIME = 2750;
    /**
     * Icon centre and half height are cached so that updateLayout can tell when the bounds have
     * changed.
     */
    private float iconCenterX, iconCenterY;
    private float textTopY, textBottomY;
    private int halfHeight;
    /**
     * iconRect holds the cell icon and deviceRect holds the device icon; both are rebuilt in
     * updateLayout.
     */
    private Rect iconRect, deviceRect;
    /**
     * Candidate indicator slots. indicatorRect points at one of them according to
     * mIndicatorIconAlign.
     */
    private Rect topIndicatorRect, bottomIndicatorRect;
    private Rect indicatorRect;
    /**
     * indicatorSize is one sixth of the device rect width, and indicatorGap is a third of that.
     */
    private int indicatorSize, indicatorGap;
    /**
     * Counts onDraw calls during a switch animation; it is reset by startInActionOpenOrClose and
     * when the animation ends.
     */
    private int frameCount;
    /**
     * Wall-clock milliseconds. A completeStartTime of 0 means drawCompletedState starts its timer
     * on its next frame.
     */
    private long openStartTime, closeStartTime, closePulseStartTime, lightStartTime, completeStartTime;
    /**
     * Set while the completed state is drawn, so that the first frame in a resting state
     * recomputes the cell icon for the new state.
     */
    private boolean pendingIconRefresh;

    /**
     * Used for layout inflation, where cell data comes from elsewhere.
     */
    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleView(Context context, CellData cellData) {
        super(context, cellData);
    }

    /**
     * Draws the phase after an open or close has finished and decides when to leave it. The cell
     * icon blinks between the state's own icon and the default icon, and the state is advanced
     * once the finishing condition holds.
     */
    private void drawCompletedState(Canvas canvas) {
        if (mCellData == null) {
            return;
        }

        long currentAnimationTime = System.currentTimeMillis();
        // Chosen from isOpenOrOn before any state change below, and drawn as the final frame when
        // finalizing.
        Bitmap cellIcon = getDefaultCellIcon();
        // Lazy start: the first frame in this phase fixes the timer unless a setter or animate
        // method already set it.
        if (completeStartTime == 0) {
            completeStartTime = currentAnimationTime;
        }

        long elapsedMs = currentAnimationTime - completeStartTime;
        State cellState = mCellData.getCellViewState();
        SubDevice renderedSubDevice = mCellData.getSubDeviceProxy();
        boolean shouldFinalizeAnimation = false;

        // Cells without a DimmableLight proxy finish on a fixed timer, and only while still in one
        // of the two completed states.
        if (renderedSubDevice == null || !(renderedSubDevice instanceof DimmableLight)) {
            if ((cellState == State.IN_ACTION_OPEN_OR_ON || cellState == State.IN_ACTION_CLOSE_OR_OFF)
                    && elapsedMs >= BubbleView.COMPLETE_ANIMATION_TIME) {
                shouldFinalizeAnimation = true;
            }
        } else {
            // Timing is taken from the device's own nanosecond clock
            long operationStartTime = renderedSubDevice.getOperationTime() / 1_000_000;
            // Overwritten on every frame with the device's operation time in milliseconds. Both
            // sides are divided by 1_000_000, so elapsedMs is in milliseconds when
            // getOperationTime shares the System.nanoTime scale.
            completeStartTime = operationStartTime;
            elapsedMs = System.nanoTime() / 1_000_000 - completeStartTime;
            // A dimmable light finishes only once its state is already DEFAULT_OPEN_OR_ON or
            // DEFAULT_CLOSE_OR_OFF. The mapping below then leaves the state as it is and only
            // refreshes the icon.
            shouldFinalizeAnimation = cellState == State.DEFAULT_OPEN_OR_ON
                    || cellState == State.DEFAULT_CLOSE_OR_OFF;
        }

        if (!shouldFinalizeAnimation) {
            // Blink the completion icon after an initial delay
            if (elapsedMs < 500 || ((elapsedMs - 500) % 750) >= 300) {
                canvas.drawBitmap(cellIcon, null, iconRect, null);
            } else {
                canvas.drawBitmap(mCellData.mIcon, null, iconRect, null);
            }
        } else {
            // Moves IN_ACTION_OPEN_OR_ON to DEFAULT_OPEN_OR_ON and IN_ACTION_CLOSE_OR_OFF to
            // DEFAULT_CLOSE_OR_OFF. Any other state is left unchanged.
            if (cellState == State.IN_ACTION_OPEN_OR_ON) {
                mCellData.setCellViewState(State.DEFAULT_OPEN_OR_ON);
            } else if (cellState == State.IN_ACTION_CLOSE_OR_OFF) {
                mCellData.setCellViewState(State.DEFAULT_CLOSE_OR_OFF);
            }
            Log.d("BubbleView", "animateComplete: next state: " + mCellData.getCellViewState());
            updateCellIcon();
            canvas.drawBitmap(cellIcon, null, iconRect, null);
        }

        // The device icon is drawn over the cell icon on every frame of this phase.
        canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceRect, mPaint);
    }

    /**
     * Garage close prelude: for mTimeClosePulse ms it fades one fixed frame out and in, then hands
     * over to animateClose. mTimeClosePulse must be at least 4, since a quarter of it is used as a
     * divisor.
     */
    private void animateClosePulse(boolean isSmallSize, Canvas canvas) {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - closePulseStartTime;

        if (elapsedTime <= mCellData.mTimeClosePulse) {
            // Mirrors the pulse start time into the shared cell data.
            mCellData.mAnimationClosePulseStartTime = closePulseStartTime;

            // Frame 4 (small) or 9 (large) is the frame animateClose draws at elapsed 0, so the
            // pulse works on the image the close starts from.
            int startingIndex = isSmallSize ? 4 : 9;
            Bitmap bitmap = ImageAssets.getInstance().getDeviceIcon(mCellData.mDeviceType, startingIndex);

            // Four quarter periods. In even quarters alpha falls from 255 to 0, and in odd
            // quarters it rises from 0 to 255. With mTimeClosePulse 2000, pulseTime is 500; at 100
            // ms alpha is 255 - 51 = 204, and at 600 ms it is 255*100/500 = 51.
            long pulseTime = mCellData.mTimeClosePulse / 4;
            boolean shouldIncrement = ((elapsedTime / pulseTime) % 2 == 0);
            int alpha = (int) ((255 * (elapsedTime % pulseTime)) / pulseTime);

            if (shouldIncrement) {
                alpha = 255 - alpha;
            }

            // mIconPaint carries the fade alpha; the other draws use mPaint or no paint.
            mIconPaint.setAlpha(alpha);
            if (canvas != null && bitmap != null) {
                try {
                    if (deviceRect != null) {
                        canvas.drawBitmap(bitmap, null, deviceRect, mIconPaint);
                    }
                } catch (NullPointerException e) {
                    Log.e(BubbleView.class.getSimpleName(), e.getMessage(), e);
                }
            }
        } else {
            // closeStartTime for a garage is set mTimeClosePulse later than the pulse start, so
            // the close animation begins at elapsed 0 here.
            animateClose(isSmallSize, canvas);
        }
    }

    /**
     * Light animation over mTimeLight ms. A launch pad steps through fixed frames; otherwise the
     * frame follows the dim level as it moves from mPreviousDimPercent to targetDimPercent. Small
     * sizes use frames 0..4 and large sizes use 5..9.
     */
    private void animateLightDim(boolean isSmallSize, boolean openTarget, Canvas canvas, int targetDimPercent) {
        mCellData.mAnimationStartTime = lightStartTime;
        long timeElapsed = System.currentTimeMillis() - lightStartTime;
        Bitmap bitmap;
        int imageIndex;

        if (timeElapsed < mCellData.mTimeLight) {
            if (mCellData.mIsLaunchPad) {
                // Launch pad frames run from 1 to 4. With mTimeLight 1000 and 600 ms elapsed,
                // 600*4/1000 + 1 = 3. Opening large gives 8, closing small gives 4-3 = 1, and
                // closing large gives 9-3 = 6.
                imageIndex = (int) timeElapsed * 4 / mCellData.mTimeLight + 1;
                if (openTarget) {
                    if (!isSmallSize) {
                        imageIndex += 5;
                    }
                } else {
                    if (isSmallSize) {
                        imageIndex = 4 - imageIndex;
                    } else {
                        imageIndex = 9 - imageIndex;
                    }
                }
            } else {
                int dimRange = targetDimPercent - mCellData.mPreviousDimPercent;
                // Maps the interpolated percent onto 0..4. For 0 to 100 percent, mTimeLight 1000
                // and 500 ms elapsed: (0 + 100*4*500/1000)/100 = 2, then +1 when opening gives 3,
                // and a large size gives 8.
                imageIndex = (mCellData.mPreviousDimPercent * 4 + dimRange * 4 * (int) timeElapsed / mCellData.mTimeLight) / 100;
                if (openTarget) {
                    imageIndex++;
                }
                // Clamped before the large offset is added, so large frames stay within 5..9.
                if (imageIndex > 4) {
                    imageIndex = 4;
                }
                if (!isSmallSize) {
                    imageIndex += 5;
                }
            }
            bitmap = ImageAssets.getInstance().getDeviceIcon(mCellData.mDeviceType, imageIndex);
            canvas.drawBitmap(bitmap, null, deviceRect, mPaint);
        } else {
            // Animation ended. Turn to full open/on or close/off state.
            completeStartTime = System.currentTimeMillis();
            // Starting completeStartTime here means the completion blink is timed from the end of
            // the light animation.
            mCellData.mAnimationCompleteStartTime = completeStartTime;
            if (openTarget) {
                // Moves on to the completed state, so the next onDraw calls drawCompletedState.
                mCellData.setCellViewState(State.IN_ACTION_OPEN_OR_ON);
            } else {
                mCellData.setCellViewState(State.IN_ACTION_CLOSE_OR_OFF);
            }
            updateCellIcon();
            ImageAssets.getInstance().updateDeviceIcon(mCellData);

            canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceRect, mPaint);
            // The listener is told only after the final device icon has been drawn.
            if (mCellViewListener != null) {
                mCellViewListener.onAnimationEnded(mCellData);
            }
        }
    }

    /**
     * updateCellIcon writes mCellData.mIcon. When mSize is null it returns early, and the previous
     * mIcon is returned.
     */
    private Bitmap getCellIcon() {
        updateCellIcon();
        return mCellData.mIcon;
    }

    private Bitmap getConnectedDeviceDisabledIcon() {
        Bitmap bitmap = null;
        int index = -1;
        // Only FOUR and FIVE_OR_MORE count as large; a null size counts as small.
        boolean isSmallSize = !(mCellData.mSize == DrawingSize.FOUR || mCellData.mSize == DrawingSize.FIVE_OR_MORE);
        // LIGHT maps to 0 (small) or 2 (large), and outlet-like types map to 1 or 3. Any other
        // type gives a null bitmap.
        switch (mCellData.mDeviceType) {
            case LIGHT:
                index = isSmallSize ? 0 : 2;
                break;
            case OUTLET:
            case AUX_SWING:
            case AUX_DUAL_SWING:
                index = isSmallSize ? 1 : 3;
                break;
            default:
                break;
        }
        if (index >= 0) {
            bitmap = ImageAssets.getInstance().getConnectedDeviceDisabledIcon(index);
        }
        return bitmap;
    }

    /**
     * Picks the resting cell icon by size: ZERO/ONE use 0, TWO_OR_THREE uses 1, FOUR uses 2,
     * FIVE_OR_MORE, unknown or null size use 3. The on or off variant follows isOpenOrOn.
     */
    private Bitmap getDefaultCellIcon() {
        if (mCellData.mSize != null) {
            switch (mCellData.mSize) {
                case ZERO:
                case ONE:
                    if (mCellData.isOpenOrOn()) {
                        return ImageAssets.getInstance().getDefaultCellIconOn(0);
                    } else {
                        return ImageAssets.getInstance().getDefaultCellIcon(0);
                    }
                case TWO_OR_THREE:
                    if (mCellData.isOpenOrOn()) {
                        return ImageAssets.getInstance().getDefaultCellIconOn(1);
                    } else {
                        return ImageAssets.getInstance().getDefaultCellIcon(1);
                    }
                case FOUR:
                    if (mCellData.isOpenOrOn()) {
                        return ImageAssets.getInstance().getDefaultCellIconOn(2);
                    } else {
                        return ImageAssets.getInstance().getDefaultCellIcon(2);
                    }
                case FIVE_OR_MORE:
                default:
                    if (mCellData.isOpenOrOn()) {
                        return ImageAssets.getInstance().getDefaultCellIconOn(3);
                    } else {
                        return ImageAssets.getInstance().getDefaultCellIcon(3);
                    }
            }
        }
        if (mCellData.isOpenOrOn()) {
            return ImageAssets.getInstance().getDefaultCellIconOn(3);
        } else {
            return ImageAssets.getInstance().getDefaultCellIcon(3);
        }
    }

    /**
     * Offline main-device image index: GARAGE 0/4, GATE 1/5, SWING_GATE 2/6, DUAL_SWING_GATE 3/7,
     * small/large. Any other type gives null.
     */
    private Bitmap getDeviceDisabledIcon() {
        Bitmap bitmap = null;
        int index = -1;
        boolean isSmallSize = !(mCellData.mSize == DrawingSize.FOUR || mCellData.mSize == DrawingSize.FIVE_OR_MORE);
        switch (mCellData.mDeviceType) {
            case GATE:
                index = isSmallSize ? 1 : 5;
                break;
            case SWING_GATE:
                index = isSmallSize ? 2 : 6;
                break;
            case DUAL_SWING_GATE:
                index = isSmallSize ? 3 : 7;
                break;
            case GARAGE:
                index = isSmallSize ? 0 : 4;
                break;
            default:
                break;
        }
        if (index >= 0) {
            bitmap = ImageAssets.getInstance().getDeviceDisabledIcon(index);
        }
        return bitmap;
    }

    /**
     * mSize must not be null, because a switch on a null enum throws NullPointerException. Large
     * and unknown sizes always refresh through ImageAssets.updateDeviceIcon.
     */
    private Bitmap getDeviceIcon() {
        switch (mCellData.mSize) {
            default:
            case FOUR:
            case FIVE_OR_MORE:
                ImageAssets.getInstance().updateDeviceIcon(mCellData);
                return mCellData.mDeviceIcon;
            case ZERO:
            case ONE:
            case TWO_OR_THREE:
                State state = mCellData.getCellViewState();
                if (state == State.NO_DEVICE_CONNECTED || state == State.EMPTY_NEW_GROUP || state == State.ENTER_EMPTY_NEW_GROUP) {
                    // In these empty states, small sizes get a null device icon, which onDraw
                    // does not draw.
                    return null;
                }
                ImageAssets.getInstance().updateDeviceIcon(mCellData);
                return mCellData.mDeviceIcon;
        }
    }

    /**
     * Close animation over mTimeClose ms: frameIndex runs 0..3, giving frames 4..1 when small and
     * 9..6 when large. With mTimeClose 2000 and 1100 ms elapsed, frameIndex is 2, which gives
     * frame 2 small or 7 large.
     */
    private void animateClose(boolean isSmallSize, Canvas canvas) {
        mCellData.mAnimationStartTime = closeStartTime;
        long elapsedTime = System.currentTimeMillis() - closeStartTime;
        int finalFrame = 4;
        if (elapsedTime < mCellData.mTimeClose) {
            int frameIndex = (int) elapsedTime * 4 / mCellData.mTimeClose;
            int iconIndex;
            if (isSmallSize) {
                iconIndex = finalFrame - frameIndex;
            } else {
                iconIndex = finalFrame + 5 - frameIndex;
            }
            canvas.drawBitmap(ImageAssets.getInstance().getDeviceIcon(mCellData.mDeviceType, iconIndex), null,
                    deviceRect, null);
        } else {
            // Animation ended. Turn to full close/off state.
            completeStartTime = System.currentTimeMillis();
            mCellData.mAnimationCompleteStartTime = completeStartTime;
            // Off a launch pad this branch only redraws the device icon and does not change state,
            // so it repeats on each frame until the state is changed elsewhere.
            if (!mCellData.mIsLaunchPad) {
                drawDeviceIcon(canvas);
            } else {
                // Launch pad: move on to the completed state so the next frame draws the
                // completion blink, then notify the listener.
                mCellData.setCellViewState(State.IN_ACTION_CLOSE_OR_OFF);
                Log.d("BubbleView", "animateMainDeviceClose: next state: " + mCellData.getCellViewState());
                updateCellIcon();
                ImageAssets.getInstance().updateDeviceIcon(mCellData);
                try {
                    canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceRect, mPaint);
                } catch (NullPointerException e) {
                    Log.e(BubbleView.class.getSimpleName(), e.getMessage(), e);
                }

                if (mCellViewListener != null) {
                    mCellViewListener.onAnimationEnded(mCellData);
                }
            }
        }
    }

    /**
     * Open animation over mTimeOpen ms, with frames 0..3 when small and 5..8 when large. With
     * mTimeOpen 1000 and 999 ms elapsed the index is 3, or 8 when large. The end branch follows
     * the same launch-pad rule as animateClose.
     */
    private void animateOpen(boolean isSmallSize, Canvas canvas) {
        mCellData.mAnimationStartTime = openStartTime;
        long elapsedTime = System.currentTimeMillis() - openStartTime;
        if (elapsedTime < mCellData.mTimeOpen) {
            int iconIndex = (int) elapsedTime * 4 / mCellData.mTimeOpen;
            if (!isSmallSize) {
                iconIndex += 5;
            }
            Bitmap bitmap = ImageAssets.getInstance().getDeviceIcon(mCellData.mDeviceType, iconIndex);
            canvas.drawBitmap(bitmap, null, deviceRect, null);
        } else {
            // Animation ended. Turn to full open/on state.
            completeStartTime = System.currentTimeMillis();
            mCellData.mAnimationCompleteStartTime = completeStartTime;
            if (!mCellData.mIsLaunchPad) {
                drawDeviceIcon(canvas);
            } else {
                mCellData.setCellViewState(State.IN_ACTION_OPEN_OR_ON);
                Log.d("BubbleView", "animateMainDeviceOpen: next state: " + mCellData.getCellViewState());
                updateCellIcon();
                ImageAssets.getInstance().updateDeviceIcon(mCellData);

                canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceRect, mPaint);
                if (mCellViewListener != null) {
                    mCellViewListener.onAnimationEnded(mCellData);
                }
            }
        }
    }

    /**
     * Two-frame switch animation counted in drawn frames, not time. Frames 0..9 show the start
     * image and frames 10 on show the end image. Opening goes from 0 to 1 (small) or 2 to 3
     * (large), and closing goes the other way.
     */
    private void animateSwitchFrames(boolean isSmallSize, boolean isOpen, Canvas canvas) {
        int imageIndex;
        if (isOpen) {
            imageIndex = isSmallSize ? 0 : 2;
            int power = frameCount / 10 > 1 ? 1 : frameCount / 10;
            imageIndex += power;
        } else {
            imageIndex = isSmallSize ? 1 : 3;
            int power = frameCount / 10 > 1 ? 1 : frameCount / 10;
            imageIndex -= power;
        }
        Bitmap bitmap = ImageAssets.getInstance().getDeviceIcon(mCellData.mDeviceType, imageIndex);
        try {
            canvas.drawBitmap(bitmap, null, deviceRect, null);
        } catch (NullPointerException e) {
            Log.e(BubbleView.class.getSimpleName(), e.getMessage(), e);
        }
        frameCount++;
        // Mirrors the current frame count into the shared cell data.
        mCellData.mAnimationCompleteStartTime = frameCount;

        // Ends on the 51st call, then resets the counter for the next run and moves to the
        // matching completed state.
        if (frameCount > 50) {
            frameCount = 0;
            if (isOpen) {
                mCellData.setCellViewState(State.IN_ACTION_OPEN_OR_ON);
            } else {
                mCellData.setCellViewState(State.IN_ACTION_CLOSE_OR_OFF);
            }
            updateCellIcon();
            ImageAssets.getInstance().updateDeviceIcon(mCellData);

            try {
                canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceRect, mPaint);
            } catch (NullPointerException e) {
                Log.e(BubbleView.class.getSimpleName(), e.getMessage(), e);
            }
            if (mCellViewListener != null) {
                mCellViewListener.onAnimationEnded(mCellData);
            }
        }
    }

    /**
     * Refreshes mCellData.mDeviceIcon for the current state before drawing it.
     */
    private void drawDeviceIcon(Canvas canvas) {
        ImageAssets.getInstance().updateDeviceIcon(mCellData);
        canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceRect, mPaint);
    }

    /**
     * Icon 0 goes with vacation mode and icon 1 with abnormal operation or UL lockout. When both
     * apply they sit side by side, one slot of indicatorSize + indicatorGap to each side of
     * indicatorRect. indicatorRect is set only when mIndicatorIconAlign is 1 or 2, and the catch
     * logs any failure so that onDraw continues.
     */
    private void drawIndicators(Canvas canvas) {
        try {
            if (mCellData.isVacationMode() && (mCellData.isAbnormalOperation() || mCellData.isUlLockout())) {
                Rect hourglassRect = new Rect(indicatorRect.left, indicatorRect.top, indicatorRect.right, indicatorRect.bottom);
                // With indicatorSize 16 and gap 5, icon 0 moves 21 px right. The next offset of
                // -42 puts icon 1 at 21 px left of the original.
                hourglassRect.offset(indicatorSize + indicatorGap, 0);
                canvas.drawBitmap(ImageAssets.getInstance().getCellIndicatorIcon(0), null,
                        hourglassRect, null);
                hourglassRect.offset(-2 * (indicatorSize + indicatorGap), 0);
                canvas.drawBitmap(ImageAssets.getInstance().getCellIndicatorIcon(1), null,
                        hourglassRect, null);
            } else if (mCellData.isVacationMode()) {
                canvas.drawBitmap(ImageAssets.getInstance().getCellIndicatorIcon(0), null,
                        indicatorRect, null);
            } else if (mCellData.isAbnormalOperation() || mCellData.isUlLockout()) {
                canvas.drawBitmap(ImageAssets.getInstance().getCellIndicatorIcon(1), null,
                        indicatorRect, null);
            }
        } catch (Exception e) {
            Log.e(BubbleView.class.getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Recomputes all geometry from mBounds, which onSizeChanged must have set first. The early
     * return compares only centre and half height, so changes to device type, text size, text
     * colour or indicator alignment take effect only when the bounds change.
     */
    private void updateLayout() {
        if (Math.abs(iconCenterX - mBounds.centerX()) < 0.00001f
                && Math.abs(iconCenterY - mBounds.centerY()) < 0.00001f
                && halfHeight == (int) mBounds.height() / 2) {
            return;
        }
        iconCenterX = mBounds.centerX();
        iconCenterY = mBounds.centerY();
        // The cast binds to the height before the integer halving, so a height of 101 gives
        // halfHeight 50.
        halfHeight = (int) mBounds.height() / 2;
        // A square with side 2*halfHeight anchored at the origin.
        iconRect = new Rect(0, 0, halfHeight * 2, halfHeight * 2);
        if (mCellData.mDeviceType == DeviceType.GATE || mCellData.mDeviceType == DeviceType.SWING_GATE
                || mCellData.mDeviceType == DeviceType.DUAL_SWING_GATE) {
            // Device rect corners are fixed fractions of halfHeight. With halfHeight 100, a gate
            // gets (50,76,150,126), a light (60,46,140,148), an outlet-like type (83,66,116,128)
            // and any other type (49,56,150,128).
            deviceRect = new Rect((int) (0.5 * halfHeight), (int) (0.76 * halfHeight),
                    (int) (1.5 * halfHeight), (int) (1.26 * halfHeight));
        } else if (mCellData.mDeviceType == DeviceType.LIGHT) {
            deviceRect = new Rect((int) (0.605 * halfHeight), (int) (0.46 * halfHeight),
                    (int) (1.405 * halfHeight), (int) (1.48 * halfHeight));
        } else if (isOutletLike(mCellData.mDeviceType)) {
            deviceRect = new Rect((int) (0.8316 * halfHeight), (int) (0.66 * halfHeight),
                    (int) (1.1684 * halfHeight), (int) (1.28 * halfHeight));
        } else {
            deviceRect = new Rect((int) (0.4925 * halfHeight), (int) (0.56 * halfHeight),
                    (int) (1.5084 * halfHeight), (int) (1.28 * halfHeight));
        }
        // The text band runs from 0.53 to 0.28 half-heights above the centre. With centre 100 and
        // halfHeight 100 it spans 47..72, so a derived text size would be 25.
        textTopY = textBottomY = iconCenterY;
        textTopY -= 0.53 * halfHeight;
        textBottomY -= 0.28 * halfHeight;
        // A text size of -1 means it is derived from the layout
        mTextPaint.setTextSize(mCellData.mTextSize == -1.0F
                ? (textBottomY - textTopY) : mCellData.mTextSize);
        mTextPaint.setColor(mCellData.mTextColor);
        // A device rect 100 px wide gives indicatorSize 16 and indicatorGap 5.
        indicatorSize = deviceRect.width() / 6;
        indicatorGap = indicatorSize / 3;
        // Must follow the deviceRect and text band updates, since the indicator slots are placed
        // from them.
        updateIndicatorRects();
    }

    private boolean isOutletLike(DeviceType deviceType) {
        return deviceType == DeviceType.OUTLET || deviceType == DeviceType.AUX_SWING
                || deviceType == DeviceType.AUX_DUAL_SWING;
    }

    private void updateIndicatorRects() {
        // Both slots are squares with side 2*indicatorSize, centred on the device rect. The top
        // slot ends at textTopY, and the bottom slot starts one gap below deviceRect. With centreX
        // 100, size 16 and textTopY 47, the top slot is (84,15,116,47).
        topIndicatorRect = new Rect(deviceRect.centerX() - indicatorSize, (int) textTopY - 2 * indicatorSize,
                deviceRect.centerX() + indicatorSize, (int) textTopY);
        bottomIndicatorRect = new Rect(deviceRect.centerX() - indicatorSize, deviceRect.bottom + indicatorGap,
                deviceRect.centerX() + indicatorSize, deviceRect.bottom + 2 * indicatorSize + indicatorGap);
        // Any other alignment value leaves indicatorRect as it was, which is null on a view that
        // has never had 1 or 2.
        switch (mCellData.mIndicatorIconAlign) {
            case 1:
                indicatorRect = topIndicatorRect;
                break;
            case 2:
                indicatorRect = bottomIndicatorRect;
                break;
        }
    }

    @Override
    public void initCellAndDeviceIcons() {
        mCellData.mIcon = getCellIcon();
        mCellData.mDeviceIcon = getDeviceIcon();
        State state = mCellData.getCellViewState();
        if (state == State.NO_DEVICE_CONNECTED || state == State.EMPTY_NEW_GROUP || state == State.ENTER_EMPTY_NEW_GROUP) {
            return;
        }
        updateVisualState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCellData == null) {
            Log.w("BubbleView", "mCellData is null!");
            return;
        }

        // The cell icon must be set before anything draws, indicators included. The device icon
        // must be set too, except in the empty states, which do not draw it.
        if (mCellData.mIcon == null) {
            Log.w("BubbleView", "mIcon is null!");
            return;
        }
        if (mCellData.mDeviceIcon == null) {
            State emptyState = mCellData.getCellViewState();
            if (emptyState != State.NO_DEVICE_CONNECTED && emptyState != State.EMPTY_NEW_GROUP
                    && emptyState != State.ENTER_EMPTY_NEW_GROUP) {
                Log.w("BubbleView", "mDeviceIcon is null!");
                return;
            }
        }

        // Must run before any drawing, because every rectangle used below comes from it.
        updateLayout();
        State state = mCellData.getCellViewState();
        switch (state) {
            default:
                // Consumes the flag set while the completed state was drawn, so the first resting
                // frame after completion uses an icon chosen for the new state.
                if (pendingIconRefresh) {
                    pendingIconRefresh = false;
                    updateCellIcon();
                }
                try {
                    canvas.drawBitmap(mCellData.mIcon, null, iconRect, null);
                    canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceRect, mPaint);
                } catch (Exception e) {
                    Log.e("BubbleView", "Exception on drawBitmap()");
                }
                break;
            case IN_ACTION:
                // Spins only the cell icon, by 10 degrees per frame, so a full turn takes 36
                // frames. restore puts the canvas back before the device icon is drawn.
                // postInvalidate keeps frames coming.
                mRotateDegree = (mRotateDegree + 10) % 360;
                canvas.save();
                canvas.rotate(mRotateDegree, iconCenterX, iconCenterY);
                canvas.drawBitmap(mCellData.mIcon, null, iconRect, null);
                canvas.restore();
                canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceRect, mPaint);
                postInvalidate();
                break;
            case IN_ACTION_OPENING_OR_TURNING_ON:
            case IN_ACTION_CLOSING_OR_TURNING_OFF:
                // Only the cell that sent the command spins; the others show a still icon while
                // the device animates.
                if (mCellData.mIsCommandInitiator) {
                    mRotateDegree = (mRotateDegree + 10) % 360;
                    canvas.save();
                    canvas.rotate(mRotateDegree, iconCenterX, iconCenterY);
                    canvas.drawBitmap(mCellData.mIcon, null, iconRect, null);
                    canvas.restore();
                } else {
                    canvas.drawBitmap(mCellData.mIcon, null, iconRect, null);
                }

                // A null size counts as small here, as in the icon lookups.
                boolean isSmallSize = !(mCellData.mSize == DrawingSize.FOUR || mCellData.mSize == DrawingSize.FIVE_OR_MORE);
                if (state == State.IN_ACTION_OPENING_OR_TURNING_ON) {
                    if (isOutletLike(mCellData.mDeviceType)) {
                        animateSwitchFrames(isSmallSize, true, canvas);
                    } else if (mCellData.mDeviceType == DeviceType.LIGHT) {
                        animateLightDim(isSmallSize, true, canvas, mCellData.mSlideToDimPercent);
                    } else {
                        animateOpen(isSmallSize, canvas);
                    }
                } else {
                    if (isOutletLike(mCellData.mDeviceType)) {
                        animateSwitchFrames(isSmallSize, false, canvas);
                    } else if (mCellData.mDeviceType == DeviceType.LIGHT) {
                        animateLightDim(isSmallSize, false, canvas, mCellData.mSlideToDimPercent);
                    } else if (mCellData.mDeviceType == DeviceType.GARAGE) {
                        animateClosePulse(isSmallSize, canvas);
                    } else {
                        animateClose(isSmallSize, canvas);
                    }
                }
                // Requests another frame so that the time-based animations keep advancing.
                postInvalidate();
                break;
            case IN_ACTION_OPEN_OR_ON:
            case IN_ACTION_CLOSE_OR_OFF:
                // Set on every completed-state frame and cleared by the default branch after the
                // state moves on.
                pendingIconRefresh = true;
                drawCompletedState(canvas);
                postInvalidate();
                break;
            case NO_DEVICE_CONNECTED:
                canvas.drawBitmap(mCellData.mIcon, null, iconRect, null);
                // With no device, the label is drawn one font spacing below the icon centre; the
                // empty-group states put it one spacing above.
                canvas.drawText(mCellData.mLabel, iconCenterX, iconCenterY + mTextPaint.getFontSpacing(), mTextPaint);
                break;
            case EMPTY_NEW_GROUP:
            case ENTER_EMPTY_NEW_GROUP:
                canvas.drawBitmap(mCellData.mIcon, null, iconRect, null);
                canvas.drawText(mCellData.mLabel, iconCenterX, iconCenterY - mTextPaint.getFontSpacing(), mTextPaint);
                break;
        }

        // Indicators are drawn last, over the icons, in every state that gets past the early
        // returns.
        drawIndicators(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // updateLayout reads mBounds, so onDraw depends on this having run at least once.
        mBounds = new RectF(0, 0, w, h);
    }

    @Override
    public void setAnimationClosePulseStartTime(long knownStartTime) {
        // Lets a caller supply the pulse start time instead of taking it from
        // startInActionOpenOrClose.
        closePulseStartTime = knownStartTime;
    }

    @Override
    public void setAnimationStartTime(long knownStartTime) {
        // All three share one start time. Unlike startInActionOpenOrClose, no garage pulse offset
        // is added to closeStartTime.
        openStartTime = knownStartTime;
        closeStartTime = knownStartTime;
        lightStartTime = knownStartTime;
    }

    @Override
    public void setCompleteAnimationStartTime(long knownStartTime) {
        completeStartTime = knownStartTime;
    }

    @Override
    public void startInAction() {
        // Only refreshes the cell icon. The spin in onDraw needs no start time.
        updateCellIcon();
    }

    @Override
    public void startInActionOpenOrClose() {
        // Resets every animation clock for a new open or close command.
        openStartTime = System.currentTimeMillis();
        if (mCellData.mDeviceType == DeviceType.GARAGE) {
            // A garage close starts after the pulse. Started at t = 10000 with mTimeClosePulse
            // 2000, the pulse runs until 12000 and the close animation then begins at elapsed 0.
            closeStartTime = System.currentTimeMillis() + mCellData.mTimeClosePulse;
        } else {
            closeStartTime = System.currentTimeMillis();
        }
        closePulseStartTime = System.currentTimeMillis();
        lightStartTime = System.currentTimeMillis();
        frameCount = 0;
    }

    @Override
    public void updateCellIcon() {
        State state = mCellData.getCellViewState();
        // A null size returns without changing mIcon or requesting a redraw.
        if (mCellData.mSize == null) {
            return;
        }
        switch (mCellData.mSize) {
            // Unknown sizes share the FIVE_OR_MORE branch with index 3.
            default:
            case FIVE_OR_MORE:
                if (mCellData.isCellHit()) {
                    mCellData.mIcon = ImageAssets.getInstance().getHitCellIcon(3);
                } else if (isHovering()) {
                    // Hovering uses the same image as ENTER_EMPTY_NEW_GROUP at every size.
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                } else if (!mCellData.getOperableByUser()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNotOperableCellIcon(3);
                } else if (state == State.IN_ACTION || state == State.IN_ACTION_OPENING_OR_TURNING_ON
                        || state == State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                    if (mCellData.mIsCommandInitiator) {
                        mCellData.mIcon = ImageAssets.getInstance().getInActionCellIcon(3);
                    } else {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(3);
                    }
                } else if (state == State.IN_ACTION_OPEN_OR_ON || state == State.IN_ACTION_CLOSE_OR_OFF) {
                    mCellData.mIcon = ImageAssets.getInstance().getCompleteCellIcon(3);
                } else if (mCellData.isOffline()) {
                    mCellData.mIcon = ImageAssets.getInstance().getOfflineCellIcon(3);
                } else if (state == State.EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(1);
                } else if (state == State.ENTER_EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                } else if (mCellData.isOpenOrOn()) {
                    mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIconOn(3);
                } else {
                    mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(3);
                }
                break;
            // Same priority chain with asset index 2.
            case FOUR:
                if (mCellData.isCellHit()) {
                    mCellData.mIcon = ImageAssets.getInstance().getHitCellIcon(2);
                } else if (isHovering()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                } else if (!mCellData.getOperableByUser()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNotOperableCellIcon(2);
                } else if (state == State.IN_ACTION || state == State.IN_ACTION_OPENING_OR_TURNING_ON
                        || state == State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                    if (mCellData.mIsCommandInitiator) {
                        mCellData.mIcon = ImageAssets.getInstance().getInActionCellIcon(2);
                    } else {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(2);
                    }
                } else if (state == State.IN_ACTION_OPEN_OR_ON || state == State.IN_ACTION_CLOSE_OR_OFF) {
                    mCellData.mIcon = ImageAssets.getInstance().getCompleteCellIcon(2);
                } else if (mCellData.isOffline()) {
                    mCellData.mIcon = ImageAssets.getInstance().getOfflineCellIcon(2);
                } else if (state == State.EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(1);
                } else if (state == State.ENTER_EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                } else if (mCellData.isOpenOrOn()) {
                    mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIconOn(2);
                } else {
                    mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(2);
                }
                break;
            // Same priority chain with asset index 1.
            case TWO_OR_THREE:
                if (mCellData.isCellHit()) {
                    mCellData.mIcon = ImageAssets.getInstance().getHitCellIcon(1);
                } else if (isHovering()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                } else if (!mCellData.getOperableByUser()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNotOperableCellIcon(1);
                } else if (state == State.IN_ACTION || state == State.IN_ACTION_OPENING_OR_TURNING_ON
                        || state == State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                    if (mCellData.mIsCommandInitiator) {
                        mCellData.mIcon = ImageAssets.getInstance().getInActionCellIcon(1);
                    } else {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(1);
                    }
                } else if (state == State.IN_ACTION_OPEN_OR_ON || state == State.IN_ACTION_CLOSE_OR_OFF) {
                    mCellData.mIcon = ImageAssets.getInstance().getCompleteCellIcon(1);
                } else if (mCellData.isOffline()) {
                    mCellData.mIcon = ImageAssets.getInstance().getOfflineCellIcon(1);
                } else if (state == State.EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(1);
                } else if (state == State.ENTER_EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                } else if (mCellData.isOpenOrOn()) {
                    mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIconOn(1);
                } else {
                    mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(1);
                }
                break;
            // Same priority chain with asset index 0.
            case ZERO:
            case ONE:
                if (mCellData.isCellHit()) {
                    mCellData.mIcon = ImageAssets.getInstance().getHitCellIcon(0);
                } else if (isHovering()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                } else if (!mCellData.getOperableByUser()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNotOperableCellIcon(0);
                } else if (state == State.IN_ACTION || state == State.IN_ACTION_OPENING_OR_TURNING_ON
                        || state == State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                    if (mCellData.mIsCommandInitiator) {
                        mCellData.mIcon = ImageAssets.getInstance().getInActionCellIcon(0);
                    } else {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(0);
                    }
                } else if (state == State.IN_ACTION_OPEN_OR_ON || state == State.IN_ACTION_CLOSE_OR_OFF) {
                    mCellData.mIcon = ImageAssets.getInstance().getCompleteCellIcon(0);
                } else if (mCellData.isOffline()) {
                    mCellData.mIcon = ImageAssets.getInstance().getOfflineCellIcon(0);
                } else if (state == State.EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(1);
                } else if (state == State.ENTER_EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                } else if (mCellData.isOpenOrOn()) {
                    mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIconOn(0);
                } else {
                    mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(0);
                }
                break;
        }
        // Requests a redraw so that the new mIcon is shown.
        postInvalidate();
    }

    @Override
    public void updateDeviceIcon() {
        if (!mCellData.isCellHit()) {
            if (mCellData.isOffline()) {
                if (DeviceManager.isMainDevice(mCellData.mDeviceType)) {
                    mCellData.mDeviceIcon = getDeviceDisabledIcon();
                } else if (DeviceManager.isConnectedDevice(mCellData.mDeviceType)) {
                    mCellData.mDeviceIcon = getConnectedDeviceDisabledIcon();
                }
            } else {
                mCellData.mDeviceIcon = getDeviceIcon();
            }
        }
        postInvalidate();
    }

    @Override
    public void updateVisualState() {
        updateCellIcon();
        updateDeviceIcon();
    }
}
