package api.callback;

/**
 * Marker interface for listeners.
 */
interface Listener {}
