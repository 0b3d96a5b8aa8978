/*
 * Pairs an SNS access token and secret with its service type. Instances come from the constructor
 * or from per-provider factories, and toParamMap turns one into request parameters. The
 * constructor maps a null secret to "", so the secret is never null.
 */
package com.brareno.core.internal.model;

import android.os.Bundle;

import com.brareno.core.internal.util.Util;
import com.brareno.core.model.SnsService;

import java.util.Map;

public class SnsServiceToken {
  private static final String TWT_RESP_KEY_SECRET = "oauth_token_secret";
  private static final String TWT_RESP_KEY_TOKEN = "oauth_token";

  private String token;
  private String tokenSecret;
  private SnsService type;

  public SnsServiceToken(SnsService type, String token, String tokenSecret) {
    this.type = type;
    this.token = token;
    // Storing "" instead of null means toParamMap sends an empty secret for services without one.
    this.tokenSecret = tokenSecret == null ? "" : tokenSecret;
  }

  public static SnsServiceToken getChineseSNSToken(SnsService type, String accessToken,
      String accessTokenSecret) {
    return new SnsServiceToken(type, accessToken, accessTokenSecret);
  }

  /**
   * Facebook supplies only an access token, so the secret is always empty.
   */
  public static SnsServiceToken getFBToken(Bundle bundle) {
    return new SnsServiceToken(SnsService.facebook, bundle.getString("access_token"), "");
  }

  public static SnsServiceToken getTwitterToken(String response) {
    // The response is a form-encoded list of pairs, e.g. "oauth_token=abc&oauth_token_secret=xyz",
    // which yields token "abc" and secret "xyz". A missing pair leaves the token null or the
    // secret "".
    String[] arr = response.split("&");
    String token = null;
    String tokenSecret = null;

    int len = arr.length;

    for (int i = 0; i < len; i++) {
      // The secret is tested first because "oauth_token_secret=…" also starts with "oauth_token"
      // and would otherwise be read as a token.
      if (arr[i].startsWith(TWT_RESP_KEY_SECRET)) {
        // The +1 skips the '=' after the key.
        tokenSecret = arr[i].substring(TWT_RESP_KEY_SECRET.length() + 1);
        continue;
      }

      if (arr[i].startsWith(TWT_RESP_KEY_TOKEN)) {
        token = arr[i].substring(TWT_RESP_KEY_TOKEN.length() + 1);
        continue;
      }
    }

    return new SnsServiceToken(SnsService.twitter, token, tokenSecret);
  }

  public String getToken() {
    return token;
  }

  public String getTokenSecret() {
    return tokenSecret;
  }

  public SnsService getType() {
    return type;
  }

  public Map<String, Object> toParamMap() {
    // sns_cd carries the enum constant's name, e.g. "twitter".
    return Util.newMap("extern_access_token", token, "extern_access_token_secret", tokenSecret,
        "sns_cd", type.name());
  }

  @Override
  public String toString() {
    return "SnsServiceToken [type=" + type + ", token=" + token + ", tokenSecret=" + tokenSecret
        + "]";
  }
}
