/*
 * Stand-in for the service's API server (a game's server, not rebuilt here): a plain HTTP server on 127.0.0.1
 * for one app, keeping members, tokens, devices, banners, the inspection notice, pay limits and push
 * registrations in memory. Whoever starts it seeds it through its own methods; it answers each path that
 * PPCore requests from that state and the request, checks the fp signature and the access token, and
 * answers {"result_code": "0", "data": ...} or an error code with result_msg.
 */
package apiserver;

import com.brareno.core.internal.util.EncryptUtil;
import com.brareno.core.model.ErrorCode;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiServerStandIn implements HttpHandler {

    static class Member {
        long memberNo;
        String nickname;
        String gender;
        String profileImgUrl;
        String anonymousYn = "N";
        String adultAuthYn = "N";
        transient long payLimit = 500000;
        transient long paid = 0;
        transient String requireCert = "N";
        transient String pushAllow = "Y";
        transient String pushRegId;
    }

    private static class ApiError extends RuntimeException {
        final ErrorCode code;

        ApiError(ErrorCode code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final long appId;
    private final String appSecret;
    private final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private HttpServer server;

    private final Map<Long, Member> members = new LinkedHashMap<Long, Member>();
    /** "provider:token" or "ext:platform:session" to member no. */
    private final Map<String, Long> accounts = new HashMap<String, Long>();
    private final Map<String, Long> devices = new HashMap<String, Long>();
    /** The IMEI of each phone that an auto-login came from, to its member. */
    private final Map<String, Long> imeis = new HashMap<String, Long>();
    /** Per udid, the advertise terms and the policy's marketing choice. */
    private final Map<String, Map<String, String>> terms = new HashMap<String, Map<String, String>>();
    private final Map<String, Long> tokens = new HashMap<String, Long>();
    private final Map<Long, String> authKeys = new HashMap<Long, String>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final List<Map<String, Object>> banners = new ArrayList<Map<String, Object>>();
    private final List<String> crackApps = new ArrayList<String>();
    private final Map<String, Map<String, Object>> items = new HashMap<String, Map<String, Object>>();
    private Map<String, Object> inspection = map("open_yn", "N");
    private long lastMemberNo;
    /** Whether a new device may sign up as a guest. */
    public boolean allowAnonymousRegister = true;

    public ApiServerStandIn(long appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /** Starts on 127.0.0.1 and returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // -- seeding --

    public synchronized long addMember(String provider, String token, String nickname) {
        return newMember(provider + ":" + token, nickname, "N").memberNo;
    }

    public synchronized void setPayLimit(long memberNo, long payLimit, long paid, boolean requireCert) {
        Member member = members.get(memberNo);
        member.payLimit = payLimit;
        member.paid = paid;
        member.requireCert = requireCert ? "Y" : "N";
    }

    public synchronized void addItem(String storeInAppId, long price, String productType) {
        items.put(storeInAppId, map("price", price, "product_type", productType));
    }

    public synchronized void addBanner(long id, String cd, String keyword, String url, long hideDays, boolean single) {
        banners.add(map("app_banner_id", id, "app_banner_cd", cd, "keyword", keyword,
                "IMG".equals(cd) ? "img_url" : "html_url", url, "link_url", url, "hide_days", hideDays, "single_yn", single ? "Y" : "N"));
    }

    public synchronized void setInspection(boolean open, String notiUrl, boolean nonKill) {
        List<String> nonKillApps = new ArrayList<String>();
        if (nonKill) {
            nonKillApps.add(Long.toString(appId));
        }
        inspection = map("open_yn", open ? "Y" : "N", "noti_url", notiUrl, "non_kill_apps", nonKillApps);
    }

    public synchronized void addCrackApp(String packageName) {
        crackApps.add(packageName);
    }

    /** Every access token issued so far stops working. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    // -- requests --

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/web/")) {
            page(exchange);
            return;
        }
        Object answer;
        try {
            Map<String, String> params = params(exchange);
            String fp = exchange.getRequestHeaders().getFirst("fp");
            String ts = exchange.getRequestHeaders().getFirst("ts");
            String app = exchange.getRequestHeaders().getFirst("app_id");
            if (fp == null || ts == null || !fp.equals(EncryptUtil.generateTimestampHash(Long.parseLong(ts), appSecret))
                    || (app != null && !app.equals(Long.toString(appId)))) {
                throw new ApiError(ErrorCode.API_ERR_CONDITION, "bad signature");
            }
            synchronized (this) {
                answer = map("result_code", "0", "data", route(exchange, params));
            }
        } catch (ApiError e) {
            answer = map("result_code", e.code.code, "result_msg", e.getMessage());
        }
        send(exchange, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
        exchange.close();
    }

    /** The service's web pages: the certification and sign-in pages end at the SDK's own links. */
    private void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String link = "";
        synchronized (this) {
            if (path.startsWith("/web/images/")) {
                send(exchange, "image/png", images.get(path));
                return;
            }
        }
        if (path.equals("/web/cert")) {
            link = "<a href=\"ppapprove:done\">Certify</a>";
        } else if (path.startsWith("/web/oauth/")) {
            String token = UUID.randomUUID().toString();
            link = "<a href=\"ppoauth:done?oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                    + "&access_token=" + token + "\">Sign in</a>";
        }
        send(exchange, "text/html; charset=utf-8", ("<html><body><h1>" + path + "</h1>" + link + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private Object route(HttpExchange exchange, Map<String, String> p) {
        String path = exchange.getRequestURI().getPath();
        String udid = p.get("udid");
        if (path.equals("/members/sns")) {
            Member member;
            if ("guest".equals(p.get("sns_cd"))) {
                member = newMember(null, null, "Y");
            } else if (p.get("member_no") != null) {
                member = existing(Long.valueOf(p.get("member_no")));
                accounts.put(p.get("sns_cd") + ":" + p.get("extern_access_token"), member.memberNo);
            } else {
                member = account(p.get("sns_cd") + ":" + p.get("extern_access_token"), null);
            }
            devices.put(udid, member.memberNo);
            return loginResult(member, issueToken(member));
        } else if (path.equals("/members/autologin")) {
            Long memberNo;
            if (p.get("extern_access_token") != null) {
                memberNo = accounts.get(p.get("sns_cd") + ":" + p.get("extern_access_token"));
            } else if (p.get("external_platform_session_id") != null) {
                memberNo = account("ext:" + p.get("external_platform_code") + ":" + p.get("external_platform_session_id"),
                        p.get("external_nickname")).memberNo;
            } else {
                String imei = p.get("imei");
                memberNo = devices.containsKey(udid) ? devices.get(udid) : imeis.get(imei);
                if (memberNo != null && imei != null && imei.length() > 0) {
                    imeis.put(imei, memberNo);
                    devices.put(udid, memberNo);
                }
            }
            Member member = existing(memberNo);
            return loginResult(member, issueToken(member));
        } else if (path.equals("/members/extern")) {
            Member member = account(p.get("sns_cd") + ":" + p.get("extern_access_token"), p.get("nickname"));
            if (member.profileImgUrl == null) {
                member.profileImgUrl = p.get("profile_img_url");
            }
            devices.put(udid, member.memberNo);
            return loginResult(member, issueToken(member));
        } else if (path.equals("/members/login")) {
            Member member = existing(accounts.get("id:" + p.get("x_auth_username") + ":" + p.get("x_auth_password")));
            devices.put(udid, member.memberNo);
            return loginResult(member, issueToken(member));
        } else if (path.equals("/members/token")) {
            return loginResult(member(p.get("check_token")), p.get("check_token"));
        } else if (path.equals("/devices/used")) {
            return map("used", devices.containsKey(udid) ? "Y" : "N", "imei_used", imeis.containsKey(p.get("imei")) ? "Y" : "N",
                    "allow_anonymous_register", allowAnonymousRegister ? "Y" : "N");
        } else if (path.equals("/devices/reset")) {
            return devices.remove(udid) != null;
        } else if (path.equals("/devices/advertise") || path.equals("/devices/policy")) {
            if (!terms.containsKey(udid)) {
                terms.put(udid, new HashMap<String, String>());
            }
            for (String term : new String[] {"advertise_term", "advertise_night_term", "allow_mobile_marketing", "allow_email_marketing"}) {
                if (p.containsKey(term)) {
                    terms.get(udid).put(term, p.get(term));
                }
            }
            return Boolean.valueOf(terms.get(udid).get(path.endsWith("advertise") ? "advertise_term" : "allow_mobile_marketing"));
        } else if (path.equals("/inspection")) {
            return inspection;
        } else if (path.equals("/banners")) {
            return banners;
        } else if (path.equals("/crack_apps")) {
            return crackApps;
        } else if (path.equals("/referrers")) {
            return p.get("referrer");
        } else if (path.startsWith("/game/")) {
            return map("method", exchange.getRequestMethod(), "path", path, "body", p.get(""));
        }

        String token = exchange.getRequestHeaders().getFirst("access_token");
        Member member = member(token);
        if (path.equals("/members/logout")) {
            tokens.remove(token);
            return true;
        } else if (path.equals("/members/auth_info")) {
            authKeys.put(member.memberNo, UUID.randomUUID().toString());
            return map("member_no", member.memberNo, "auth_key", authKeys.get(member.memberNo));
        } else if (path.equals("/members/merge")) {
            if (!"Y".equals(member.anonymousYn) || !p.get("auth_key").equals(authKeys.remove(member.memberNo))) {
                throw new ApiError(ErrorCode.API_ERR_CONDITION, "only a guest with its auth key may merge");
            }
            accounts.put("id:" + p.get("x_auth_username") + ":" + p.get("x_auth_password"), member.memberNo);
            member.anonymousYn = "N";
            return loginResult(member, token);
        } else if (path.equals("/members/approve")) {
            member.adultAuthYn = "Y";
            member.requireCert = "N";
            return loginResult(member, token);
        } else if (path.equals("/members/leave")) {
            String provider = p.get("sns_cd");
            if (provider == null && !"Y".equals(member.anonymousYn)) {
                throw new ApiError(ErrorCode.API_ERR_CONDITION, "only a guest may leave without a provider");
            }
            boolean unregister = "unregister".equals(p.get("mode"));
            if (unregister) {
                members.remove(member.memberNo);
            }
            for (Map<String, Long> links : new Map[] {accounts, devices, tokens, imeis}) {
                for (Map.Entry<String, Long> link : new ArrayList<Map.Entry<String, Long>>(links.entrySet())) {
                    if (link.getValue() == member.memberNo && (unregister || links != accounts || link.getKey().startsWith(provider + ":"))) {
                        links.remove(link.getKey());
                    }
                }
            }
            return true;

        } else if (path.equals("/referrers/invitation")) {
            return p.get("referrer");
        } else if (path.equals("/contacts")) {
            return JsonParser.parseString(p.get("contacts")).getAsJsonArray().size();
        } else if (path.equals("/push/register")) {
            member.pushRegId = "true".equals(p.get("register")) ? p.get("reg_id") : null;
            return map("c2dm_notification_yn", member.pushAllow);
        } else if (path.equals("/push/allow")) {
            member.pushAllow = p.get("allow");
            return member.pushAllow;
        } else if (path.equals("/pay/limit")) {
            Map<String, Object> item = items.get(p.get("store_inapp_id"));
            if (item == null) {
                throw new ApiError(ErrorCode.API_ERR_CONDITION, "unknown item " + p.get("store_inapp_id"));
            }
            long remaining = member.payLimit - member.paid;
            return map("require_cert", member.requireCert, "cert_url", base(exchange) + "/web/cert",
                    "possible_pay", (Long) item.get("price") <= remaining ? "Y" : "N", "first_pay", member.paid == 0 ? "Y" : "N",
                    "product_type", item.get("product_type"), "pay_limit_amount", member.payLimit, "remaining_amount", remaining);
        } else if (path.equals("/profile")) {
            return gson.toJsonTree(member);
        } else if (path.equals("/profile/image") && exchange.getRequestMethod().equals("POST")) {
            String url = base(exchange) + "/web/images/" + member.memberNo + "-" + images.size() + ".png";
            images.put(url.substring(url.indexOf("/web/")), java.util.Base64.getDecoder().decode(p.get("image")));
            member.profileImgUrl = url;
            return url;
        } else if (path.startsWith("/profile/")) {
            String type = path.substring("/profile/".length());
            JsonObject profile = gson.toJsonTree(member).getAsJsonObject();
            if (exchange.getRequestMethod().equals("GET")) {
                String field = type.equals("image") ? "profile_img_url" : type;
                return map(type, profile.has(field) ? profile.get(field).getAsString() : null);
            }
            String value = p.get("value");
            if (type.equals("nickname")) {
                for (Member other : members.values()) {
                    if (other != member && value.equals(other.nickname)) {
                        throw new ApiError(ErrorCode.API_ERR_CONDITION, "the nickname is taken");
                    }
                }
                member.nickname = value;
            } else if (type.equals("gender")) {
                member.gender = value;
            } else {
                throw new ApiError(ErrorCode.API_ERR_CONDITION, "unknown profile " + type);
            }
            return true;
        }
        throw new ApiError(ErrorCode.API_ERR_CONDITION, "unknown path " + path);
    }

    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private Member newMember(String account, String nickname, String anonymousYn) {
        Member member = new Member();
        member.memberNo = ++lastMemberNo;
        member.nickname = nickname != null ? nickname : "member" + member.memberNo;
        member.anonymousYn = anonymousYn;
        members.put(member.memberNo, member);
        if (account != null) {
            accounts.put(account, member.memberNo);
        }
        return member;
    }

    private Member account(String account, String nickname) {
        Long memberNo = accounts.get(account);
        return memberNo != null ? members.get(memberNo) : newMember(account, nickname, "N");
    }

    private Member existing(Long memberNo) {
        if (memberNo == null || !members.containsKey(memberNo)) {
            throw new ApiError(ErrorCode.API_ERR_AUTH_MEMBER, "no such member");
        }
        return members.get(memberNo);
    }

    private Member member(String token) {
        Long memberNo = token == null ? null : tokens.get(token);
        if (memberNo == null) {
            throw new ApiError(ErrorCode.API_ERR_AUTH_ACCESS_TOKEN, "the access token is not valid");
        }
        return members.get(memberNo);
    }

    private String issueToken(Member member) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, member.memberNo);
        return token;
    }

    private JsonObject loginResult(Member member, String token) {
        JsonObject result = gson.toJsonTree(member).getAsJsonObject();
        result.addProperty("access_token", token);
        return result;
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<String, String>();
        params.put("", body);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
