package com.dalbelio.inappimpl;

import com.dalbelio.inappsystem.InAppCallback;

import java.util.HashMap;

/**
 * Keeps the opaque and callback of one operation until its answer comes.
 */
public class OperationInfo
{
    long opaque;
    InAppCallback callback;

    public OperationInfo(long opaque, InAppCallback callback)
    {
        this.opaque = opaque;
        this.callback = callback;
    }

    /**
     * Writes opaque into the caller's map, so result must be mutable and not null, and an opaque
     * key already there is overwritten.
     */
    public void doCallback(HashMap<String, Object> result)
    {
        result.put("opaque", opaque);
        callback.callback(result);
    }

    // Tells the caller to ask again later
    public void doWait()
    {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("wait", true);
        doCallback(result);
    }
}
