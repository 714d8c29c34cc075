package com.dalbelio.cppevent;

import com.dalbelio.iad.IAdsManager;
import com.dalbelio.iad.IAdsManagerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands an event on to the game's side, which sets one callback per event name.
 * An event with no callback set is dropped.
 */
public class CppEventManager {
    static Map<String, IAdsManagerCallback> m_callbacks = new HashMap<String, IAdsManagerCallback>();

    /**
     * A later call for the same event replaces the earlier callback, and a null callback makes the
     * event dropped.
     */
    public static void setEventCallback(String event, IAdsManagerCallback callback){
      synchronized(m_callbacks){
        m_callbacks.put(event, callback);
      }
    }

    /**
     * Only the lookup is locked; the callback runs outside the lock, so a slow callback doesn't
     * hold up threads setting callbacks.
     */
    public static void processEvent(String event, String param, IAdsManager sender){
      IAdsManagerCallback cb;
      synchronized(m_callbacks){
        cb = m_callbacks.get(event);
      }
      if(null != cb)
        cb.callback(param);
    }
}
