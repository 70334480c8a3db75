package com.alvolor.hcframework.utils;

/**
 * A callback without a value (purchase queries finished, network reconnected).
 */
public interface CallbackListener
{
    void onCallback();
}
