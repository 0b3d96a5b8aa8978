package com.brareno.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The service's inspection (maintenance) notice.
 */
public class Inspection {
    private YN openYn = YN.N;
    private String notiUrl;
    /** App ids that the inspection leaves alone. */
    private List<String> disableApps = new ArrayList<String>();
    /** App ids that may go on after the notice instead of ending. */
    private List<String> nonKillApps = new ArrayList<String>();

    public YN getOpenYn() {
        return openYn;
    }

    public String getNotiUrl() {
        return notiUrl;
    }

    public boolean isDisableApps(String appId) {
        return disableApps.contains(appId);
    }

    public boolean isNonKillApps(String appId) {
        return nonKillApps.contains(appId);
    }
}
