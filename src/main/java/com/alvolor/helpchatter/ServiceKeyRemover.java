/*
 * Holds a service object and a key; run passes the service's c field to d.d and removes the key
 * from the result.
 */
package com.alvolor.helpchatter;

public final class ServiceKeyRemover implements Runnable {
    public final com.google.android.play.core.hsdp.service.c service;
    public final String key;

    public ServiceKeyRemover(com.google.android.play.core.hsdp.service.c service, String key) {
        this.service = service;
        this.key = key;
    }

    @Override
    public final void run() {
        com.google.android.play.core.hsdp.service.d.d(this.service.c).remove(this.key);
    }
}
