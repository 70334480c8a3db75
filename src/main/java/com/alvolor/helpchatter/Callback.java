package com.alvolor.helpchatter;

/** A no-argument action the kit's helpers run later (taps, dialog buttons). */
public interface Callback {
    void call();
}
