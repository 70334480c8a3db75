package com.alvolor.hcframework.utils;

import android.content.Context;

/**
 * Stores and reads back objects under a key.
 */
public interface ObjectSerializer
{
    Object deserialize(Context context, String key);

    boolean serialize(Context context, String key, Object object);
}
