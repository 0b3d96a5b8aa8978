/*
 * Holds an app's catalog details, exposed through read-only getters, and is Serializable. Several
 * string getters return "" in place of null. getImageUrl picks a title image from a map keyed by
 * pixel width, written as decimal strings.
 */
package com.brareno.core.internal.model;

import com.brareno.core.model.YN;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class App implements Serializable {
  private static final long serialVersionUID = -542554398700687959L;

  private String appCategoryTitle;
  private long appId;
  private String appTitle;

  private int appPrice;
  /**
   * Platform flags default to N and adult-auth defaults to Y until values are set.
   */
  private YN androidYn = YN.N;
  private YN iosYn = YN.N;
  private YN adultAuthYn = YN.Y;

  private Date releaseDt;
  private YN leaderboardYn;
  private YN achievementYn;
  private long totalMembers;

  private String mobileLaunchInfo;
  private String developerName;
  private Date lastLoginDt;
  private Date loginDt;
  private String shortShopUrl;
  private String shopUrl;
  private String longDesc;
  private String shortDesc;
  private String publisherName;
  private String publisher;

  private Date lastUpdated;

  /**
   * Keys must be decimal integers, since getImageUrl parses each one and looks it up again via
   * Integer.toString. For example, a key "080" parses to 80, but the later lookup of "80" misses.
   */
  private Map<String, String> titleImgUrls = new HashMap<String, String>();
  private YN forumYn;
  private int point;

  private String ratingAvg;

  private YN installAppMissionYn;

  public YN getAchievementYn() {
    return achievementYn;
  }

  public YN getAdultAuthYn() {
    return adultAuthYn;
  }

  public YN getAndroidYn() {
    return androidYn;
  }

  public String getAppCategoryTitle() {
    return appCategoryTitle;
  }

  public long getAppId() {
    return appId;
  }

  public int getAppPrice() {
    return appPrice;
  }

  public String getAppTitle() {
    return appTitle;
  }

  public String getDeveloperName() {
    return developerName;
  }

  public YN getForumYn() {
    return forumYn;
  }

  /**
   * Returns the URL of the largest width not above the requested one, falling back to the largest
   * width overall, or null when the map is null or empty. With keys "50", "100" and "200": width
   * 120 gives the "100" URL, while width 30 finds no fit and gives the "200" URL.
   */
  public String getImageUrl(int width) {
    String url = null;

    if (titleImgUrls == null || titleImgUrls.isEmpty()) return null;

    List<Integer> sizeList = new ArrayList<Integer>();

    for (String key : titleImgUrls.keySet()) {
      sizeList.add(Integer.parseInt(key));
    }

    // Sorting and then reversing gives descending order, so the first size that is at most width
    // is the best fit.
    Collections.sort(sizeList);
    Collections.reverse(sizeList);

    // 0 serves as the "nothing fit" marker checked below.
    Integer matchedSize = 0;

    for (Integer size : sizeList) {
      if (size <= width) {
        matchedSize = size;
        break;
      }
    }

    if (matchedSize.intValue() == 0) {
      if (sizeList.size() != 0) {
        // Index 0 is the largest size after the descending sort, and the list is non-empty because
        // of the earlier empty check.
        url = titleImgUrls.get(sizeList.get(0).toString()).toString();
      }
    } else {
      url = titleImgUrls.get(matchedSize.toString()).toString();
    }

    return url;
  }

  public YN getInstallAppMissionYn() {
    return installAppMissionYn;
  }

  public YN getIosYn() {
    return iosYn;
  }

  public Date getLastLoginDt() {
    return lastLoginDt;
  }

  public Date getLastUpdated() {
    return lastUpdated;
  }

  public YN getLeaderboardYn() {
    return leaderboardYn;
  }

  public Date getLoginDt() {
    return loginDt;
  }

  /**
   * Null descriptions and shop URLs are returned as "" so callers can use them without null
   * checks.
   */
  public String getLongDesc() {
    return longDesc == null ? "" : longDesc;
  }

  public String getMobileLaunchInfo() {
    return mobileLaunchInfo;
  }

  public int getPoint() {
    return point;
  }

  public String getPublisher() {
    return publisher;
  }

  public String getPublisherName() {
    return publisherName;
  }

  public String getRatingAvg() {
    return ratingAvg;
  }

  public Date getReleaseDt() {
    return releaseDt;
  }

  public String getShopUrl() {
    return shopUrl == null ? "" : shopUrl;
  }

  public String getShortDesc() {
    return shortDesc == null ? "" : shortDesc;
  }

  public String getShortShopUrl() {
    return shortShopUrl == null ? "" : shortShopUrl;
  }

  public long getTotalMembers() {
    return totalMembers;
  }

  @Override
  public String toString() {
    return "App [appId=" + appId + ", mobileLaunchInfo=" + mobileLaunchInfo + ", appTitle="
        + appTitle + ", androidYn=" + androidYn + ", iosYn=" + iosYn + ", adultAuthYn="
        + adultAuthYn + ", releaseDt=" + releaseDt + ", leaderboardYn=" + leaderboardYn
        + ", achievementYn=" + achievementYn + ", totalMembers=" + totalMembers
        + ", developerName=" + developerName + ", lastLoginDt=" + lastLoginDt + ",loginDt="
        + loginDt + ", shortShopUrl=" + shortShopUrl + ", shopUrl=" + shopUrl + ", longDesc="
        + longDesc + ", shortDesc=" + shortDesc + ", publisherName=" + publisherName
        + ", titleImgUrls=" + titleImgUrls + ", forumYn=" + forumYn + ", ratingAvg=" + ratingAvg
        + ", appPrice=" + appPrice + ", appCategoryTitle=" + appCategoryTitle + ", point=" + point
        + ", installAppMissionYn=" + installAppMissionYn + ", lastUpdated=" + lastUpdated + "]";
  }
}
