package com.alvolor.helpchatter;

/** Light / dark look of the kit's screens; SYSTEM follows the device setting. */
public enum DayNightMode { SYSTEM, LIGHT, DARK }
