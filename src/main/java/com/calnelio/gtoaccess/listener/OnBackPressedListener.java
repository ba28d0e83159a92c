package com.calnelio.gtoaccess.listener;

/**
 * Interface Listen when back button is pressed.
 */

public interface OnBackPressedListener
{
    /**
     * Called on a back press; the meaning of the returned flag is left to implementers.
     */
    boolean onBackPressed();
}
