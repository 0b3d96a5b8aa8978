package com.brareno.core.internal.model;

import com.brareno.core.model.YN;

/**
 * Holds three Y/N flags about the device, each N by default; the class has no setters, so nothing
 * in it changes them after construction.
 */
public class DeviceUsed {
    private YN used = YN.N;
    private YN imeiUsed = YN.N;
    private YN allowAnonymousRegister = YN.N;

    public YN getUsed() {
        return used;
    }

    public YN getImeiUsed() {
        return imeiUsed;
    }

    public YN getAllowAnonymousRegister() {
        return allowAnonymousRegister;
    }
}
