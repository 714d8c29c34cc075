package com.dalbelio.iad;

/**
 * Handed in by the game, one per callback id (3 reward point, 4 video starts, 5 loaded keys).
 */
public interface IAdsManagerCallback {
    /**
     * Gets one string; what it holds depends on the callback id.
     */
    void callback(String msg);
}
