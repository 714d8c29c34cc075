package com.dalbelio.iad;

import android.app.Activity;

import java.util.Map;

/**
 * What a game holds of the ads module, and what every adapter reports back to.
 */
public abstract class IAdsManager {
    /**
     * The keys of callbacks are callback ids; the tests pass 3, 4 and 5.
     */
    public abstract void init(Activity activity, Map<String, String> resources, Map<Integer, IAdsManagerCallback> callbacks);

    public abstract void initMediations(String mediations, String prior, int max_count);

    public abstract void notify(int type, String msg);
}
