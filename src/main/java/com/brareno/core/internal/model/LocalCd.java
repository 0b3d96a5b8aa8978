package com.brareno.core.internal.model;

/**
 * The service's language codes, by ISO 639-1 language code.
 */
public enum LocalCd {
    KOR("ko"), ENG("en"), JPN("ja"), CHN("zh");

    private final String langCd;

    LocalCd(String langCd) {
        this.langCd = langCd;
    }

    /** ENG for a language the service does not have. */
    public static LocalCd getLocalCdByLangCd(String langCd) {
        for (LocalCd localCd : values()) {
            if (localCd.langCd.equalsIgnoreCase(langCd)) {
                return localCd;
            }
        }
        return ENG;
    }
}
