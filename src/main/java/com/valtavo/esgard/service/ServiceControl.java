package com.valtavo.esgard.service;

import android.app.Service;

/**
 * What V2RayServiceManager holds of the running VPN service: the service itself, setting up its
 * tun device and stopping it. A Java interface, so callers may read it as `service` or call
 * `getService()`.
 */
public interface ServiceControl {
    Service getService();

    void startService();

    void stopService();
}
