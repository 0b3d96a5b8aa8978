/*
 * Read-only banner description: an id, a kind code, a keyword, image, page and link URLs, a hide
 * period in days, and two Y/N flags. No setters change a value here; singleYn starts as N and
 * innerWebViewYn as Y, and hideDays starts at 0.
 */
package com.brareno.core.model;

public class AppBanner {
    private long appBannerId;
    /** "IMG" shows imgUrl, anything else the page at htmlUrl. */
    private String appBannerCd;
    private String keyword;
    private String imgUrl;
    private String htmlUrl;
    private String linkUrl;
    private long hideDays;
    private YN singleYn = YN.N;
    /**
     * Starts as Y, unlike singleYn, so a banner with this flag never set has it as Y.
     */
    private YN innerWebViewYn = YN.Y;

    public long getAppBannerId() {
        return appBannerId;
    }

    public String getAppBannerCd() {
        return appBannerCd;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public long getHideDays() {
        return hideDays;
    }

    public YN getSingleYn() {
        return singleYn;
    }

    public YN getInnerWebViewYn() {
        return innerWebViewYn;
    }
}
