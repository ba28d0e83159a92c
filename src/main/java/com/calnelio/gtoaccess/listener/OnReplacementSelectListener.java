package com.calnelio.gtoaccess.listener;

/**
 * Callback invoked when a replacement is selected.
 */
public interface OnReplacementSelectListener
{
    /**
     * Receives the id of the replacement that was selected.
     */
    void onReplacementSelected(String replacementId);
}
