/*
 * Receives the result of one in-app operation as a map from string keys to values.
 */
package com.dalbelio.inappsystem;

import java.util.HashMap;

public interface InAppCallback
{
    void callback(HashMap<String, Object> result);
}
