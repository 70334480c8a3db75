package com.alvolor.hcframework.utils;

/**
 * A callback that hands back one string (e.g. a purchase token, or "" when there is none).
 */
public interface StringCallbackListener
{
    void onCallback(String value);
}
