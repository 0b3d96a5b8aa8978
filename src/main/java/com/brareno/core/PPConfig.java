/*
 * PPCore is built from these settings. PPCore.setConfig reads targetServer together with the
 * develop-env fields to choose its RequestProcessor. isLoggable compares against
 * optionalConfig.logLevel, and isRequireAdultAuth starts from adultAuthRequired. The top-level
 * fields are final, while OptionalConfig's public fields can be changed in place.
 */
package com.brareno.core;

import com.brareno.core.internal.util.Util;

import java.util.Map;

/**
 * The app's credentials, the API server to use, and the optional settings that setProperties changes.
 */
public class PPConfig {

    public enum ApiServer {
        DEV, QA, REAL, TQ, REAL_GLOBAL
    }

    public enum PG {
        GOOGLEPLAY, TSTORE, OLLEHMARKET, OZMARKET
    }

    public enum ScreenOrientation {
        LANDSCAPE, SENSOR_LANDSCAPE, PORTRAIT, SENSOR
    }

    public static class OptionalConfig {
        public LogLevel logLevel = LogLevel.NONE;
        public ScreenOrientation screenOrientation = ScreenOrientation.SENSOR;
        public boolean allowVm = false;
        public boolean oldPolicy = false;
        /**
         * true makes PPCore take its udid from UuidManager.getUuid, false from getAloneUuid.
         */
        public boolean shareUdid = true;
        public boolean useAnalytics = false;
        /**
         * false makes PPCore.getTelephonyDeviceId return "" without reading the device.
         */
        public boolean useImei = true;
        public ScreenOrientation csboardOrientation = ScreenOrientation.SENSOR;
        public String gcmSenderId = "";
        public PG pg = PG.GOOGLEPLAY;
        public boolean checkCrackTools = false;
        public boolean useRetryUnfinishedPurchaseOnlogin = false;
        /**
         * Used only when targetServer is DEV and this is non-empty; then developEnvServerPort and
         * developEnvUrlPrefix apply too. Otherwise the processor is built from targetServer alone.
         */
        public String developEnvServerHost = null;
        public int developEnvServerPort = 80;
        public String developEnvUrlPrefix = "";
    }

    public final long appId;
    public final String appKey;
    public final String appSecret;
    public final ApiServer targetServer;
    public final boolean adultAuthRequired;
    public final OptionalConfig optionalConfig;

    public PPConfig(long appId, String appKey, String appSecret, ApiServer targetServer, boolean adultAuthRequired,
            OptionalConfig optionalConfig) {
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.targetServer = targetServer;
        this.adultAuthRequired = adultAuthRequired;
        this.optionalConfig = optionalConfig;
    }

    /**
     * The app's credentials as request headers. The secret is never sent: it signs the request (fp).
     */
    public Map<String, String> toMap() {
        return Util.newStringMap("app_id", Long.toString(appId), "app_key", appKey);
    }
}
