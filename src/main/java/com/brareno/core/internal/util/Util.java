/*
 * Static helpers used across the SDK: filling request paths and building parameter maps, closing
 * streams without throwing, hashing strings to hex, reading device facts (accounts, locale, ids,
 * model, root and emulator signs), and building a user-agent string. The only mutable shared state
 * is one lazily built Gson instance, reached through getGson, that maps camelCase fields to
 * underscore names and reads dates as epoch milliseconds. makeUserAgentInfo depends on PPCore
 * already holding its config and TelephonyManager. Many device helpers catch exceptions and return
 * a fallback (null, "", an empty list or the input) instead of throwing.
 */
package com.brareno.core.internal.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.JsonObjectWrapper;
import com.brareno.core.internal.model.LocalCd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	/** path변수 parsing을 위한 pattern */
    public static final Pattern  PATH_VAR_PATTERN = Pattern.compile("\\{(.+?)\\}");
    
    /** 보안이 필요한 attribute 목록 */
    private static final String[] secureAttributes = {
    	"check_token",
    	"access_token",
    	"app_secret", "app_key",
    	"udid",
    	"x_auth_password", "x_auth_username",
    	"passwd",
    	"ssn2",
        "signedData", "signature",
        "tid", "product_id",
    	"notification_id",
        "payload",
        "purchase_token", "developer_payload",
        "purchaseToken", "developerPayload",
        "orders"
    };
    
    /** 특수 처리가 필요한 게임 ID */
    static final long pmangPoker    = 222;
    static final long pmangMatgoA   = 215;
    static final long taJJa         = 536;
    static final long maWangJun     = 535;
    static final long pmangNewMatgo = 554;
    static final long pmangNewPoker = 555;
    static final List<Long> tapsonicId = Arrays.asList(101L, 206L, 208L, 209L);
    
    static final String MODEL_GALAXYS = "SHW-M110S";
    static final String MODEL_GALAXYS2 = "SHW-M250K";

    /**
     * Built at most once by initGsonBuilder; both getGson and initGsonBuilder are static
     * synchronized, so they share the class lock and no caller sees a half-built instance.
     */
    private static Gson gson = null;    

    /**
     * Path parameter 대체
     * @param path
     * @param params
     * @param remove
     * @return
     */
    public static String applyPathParam(String path, Map<String, ?> params, boolean remove) {
        // With null params the path is returned unchanged, placeholders included.
        if (params != null) {
            List<String> names = newList();
            StringBuffer buffer = new StringBuffer(path);
            Matcher matcher = PATH_VAR_PATTERN.matcher(buffer.toString());
            // Each pass rebuilds the whole string with one placeholder replaced and restarts the
            // matcher on it, so the next find scans the new text. Example:
            // "/users/{id}/items/{item}" with id=7, item=3 becomes "/users/7/items/{item}" and
            // then "/users/7/items/3". A name absent from params makes get return null, and
            // toString then throws NullPointerException.
            while (matcher.find()) {
                buffer = new StringBuffer();
                String name = matcher.group(1);
                names.add(name);
                // The value is quoted, so "$" and "\" in it stay literal text.
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(params.get(name).toString()));
                matcher.appendTail(buffer);
                matcher.reset(buffer.toString());
            }
            // When remove is set, names used in the path are taken out of the caller's map, so
            // they are not also sent as ordinary parameters; the map must therefore be mutable.
            if (remove) {
                for (String name : names) {
                    params.remove(name);
                }
            }
            path = buffer.toString();
        }
        return path;
    }

    private static boolean checkRootFiles() {
        String[] paths = new String[] {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/data/com.noshufou.android.su"
        };

        // Stops at the first path that exists; a single hit is enough to report true.
        boolean result = false;
        for (String path : paths) {
          File f = new File(path);
          if ( (f != null) && f.exists() ) {
            result = true;
            break;
          }
        }
        return result;
    }

    private static boolean checkRootRuntime() {
        boolean result = false;

        try {
          // If exec does not throw, an "su" binary was found and started, and that alone counts as
          // rooted. The process is destroyed at once; its exit status is never read.
          Runtime.getRuntime().exec("su").destroy();
          result = true;
        } catch (Exception ignored) {}

        return result;
    }
    
    private static boolean checkRootTag() {
        String buildTags = android.os.Build.TAGS;
        // Build.TAGS containing "test-keys" means the system image was signed with test keys
        // rather than release keys.
        return (buildTags != null && buildTags.contains("test-keys"));
    }

    /**
     * InputStream close
     * @param is
     */
    public static void closeQuietly(InputStream is) {
        // A null stream is a no-op, and a failing close is only logged, so these are safe to call
        // from finally blocks.
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                PPLog.w("pplus", "close input stream failed", e);
            }
        }
    }

    /**
     * OutputStream close
     * @param os
     */
    public static void closeQuietly(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
                PPLog.w("pplus", "close output stream failed", e);
            }
        }
    }

    /**
     * Reader close
     * @param reader
     */
    public static void closeQuietly(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                PPLog.w("pplus", "close reader failed", e);
            }
        }
    }

    /**
     * Writer close
     * @param writer
     */
    public static void closeQuietly(Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
                PPLog.w("pplus", "close writer failed", e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> copyMap(Map<String, Object> source) {
        // Shallow copy into a new HashMap: values are shared with source, and any insertion order
        // is not kept.
        Map<String, Object> map = newMap();
        map.putAll(source);
        return map;
    }

    /**
     * source 파일의 내용을 임시 파일로 복사한다.
     * 복사에 성공하면 임시 파일은 종료 시 삭제되도록 등록된다.
     * @param source
     * @return 임시 파일
     * @throws Exception
     */
    public static File createTempFile(File source) throws Exception {
        FileOutputStream  fos  = null;
        FileInputStream   fis  = null;
        BufferedOutputStream bos = null;
        BufferedInputStream  bis = null;

        File tempFile = null;
        try {
            // The suffix has no leading dot, so names end in "tmp" rather than ".tmp".
            tempFile = File.createTempFile("pp_img_tmp", "tmp");
            byte[]  buf = new byte[4096];
            int     len;
            fos = new FileOutputStream(tempFile);
            fis = new FileInputStream(source);
            bos = new BufferedOutputStream(fos);
            bis = new BufferedInputStream(fis);
            // Copies in 4 KB chunks until read returns -1 at end of stream.
            while ((len = bis.read(buf)) > 0) {
                bos.write(buf, 0, len);
            }
            // Flushes the buffered writer before the finally block closes the underlying file
            // stream first.
            bos.flush();
        } finally {
            closeQuietly(fos);
            closeQuietly(fis);
            closeQuietly(bos);
            closeQuietly(bis);
        }

        // Reached only when the copy succeeded; if an exception is thrown, the temp file is not
        // registered for deletion.
        tempFile.deleteOnExit();
        return tempFile;
    }
    
    /**
     * 스트링을 utf-8로 인코딩한다.
     * @param input
     * @return utf-8인코딩된 string
     */
    public static String encodeUrlInUTF8(String input) {
        String result = input;

        try {
            // Uses form encoding, so spaces become "+" and reserved characters are
            // percent-escaped: "a b&c" becomes "a+b%26c". If encoding fails, the original input is
            // returned unchanged.
            result = URLEncoder.encode(input, "utf-8");
        } catch (Exception e) {
            PPLog.w("pplus", "url encode failed", e);
        }
        return result;
    }

    /**
     * 지정된 package의 버전정보를 구한다.
     * @param ctx
     * @return app version
     */
    public static String getAppVersion(Context ctx) {
        String appVersion = "";
        try {
            // Falls back to "" if the package lookup throws; versionName itself can be null if the
            // manifest sets none.
            appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.w("pplus", "get package version failed", e);
        }
        return appVersion;
    }
    
    /**
     * 디바이스에 등록된 구글 계정의 email 주소를 가져온다.
     * 없으면 다른 계정 중 email 형식인 주소를 가져온다.
     * @param ctx
     * @return email 주소, 없으면 null
     */
    public static String getEmail(Context ctx) {
        String email = null;

        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            // Google-type accounts are tried first; the first name that matches the email pattern
            // wins.
            Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    email = account.name;
                    return email;
                }
            }

            // Only reached when no Google account name looks like an email; then every account
            // type is scanned the same way.
            accounts = AccountManager.get(ctx).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    email = account.name;
                    return email;
                }
            }
        } catch (Exception e) {
            PPLog.e("get google account exception : " + e.toString());
        }

        return email;
    }
    
    public synchronized static Gson getGson() {
        if (null == gson)
            initGsonBuilder();
        return gson;
    }
    
    /**
     * Unlike getEmail, collects every account name that matches the email pattern, keeping
     * AccountManager's order; on error it returns whatever was gathered before the exception,
     * possibly an empty list.
     */
    public static ArrayList<String> getLocalEmailAccounts(Context ctx) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        ArrayList<String> accountEmails = new ArrayList<String>();
        
        try {
            for (Account account : AccountManager.get(ctx).getAccounts()) {                
                if ( emailPattern.matcher(account.name).matches()) {                   
                    accountEmails.add(account.name);
                }
            }
        } catch (Exception e) {
            PPLog.e("pplus", "get google account exception : " + e.toString());
        }
        
        return accountEmails;        
    }
    
    /**
     * 언어코드와 국가코드의 조합으로 locale 정보를 구한다.
     * null이거나 길이가 0인 경우 default값으로 en, US를 적용한다.
     * @return xx_XX의 형태로 locale값을 구한다.
     */
    public static String getLocale() {
    	Locale locale = Locale.getDefault();
    	String langCode = locale.getLanguage();
        String countryCode = locale.getCountry();
        
        /* null이거나 길이가 0인 경우 default값으로 en, US를 적용한다. */
        if(langCode == null || langCode.length() == 0) {
        	langCode = "en";
        }
        if(countryCode == null || countryCode.length() == 0) {
        	countryCode = "US";
        }
        
        return langCode + "_" + countryCode;
    }

    /**
     * 현재 언어코드에 해당하는 LocalCd 값을 구한다.
     * @return 언어코드가 null이면 LocalCd.ENG
     */
    public static LocalCd getLocaleCode() {
    	Locale locale = Locale.getDefault();
    	String langCode = locale.getLanguage();
    	if (langCode != null) {
    		// The language code is mapped by LocalCd itself; ENG is returned only for a null
    		// language.
    		return LocalCd.getLocalCdByLangCd(langCode);
    	}
    	  
    	return LocalCd.ENG;
    }
    
    /**
     * 스트링의 MD5 값을 구함
     * @param s 입력 스트링
     * @return MD5 값
     */
    public static String getMd5(String s){
        byte[] hash;
      
        try {        
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // where that charset differs.
            hash = MessageDigest.getInstance("MD5").digest(s.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        
        // Signum 1 reads the digest as a positive number, and toString(16) drops leading zeros; a
        // digest starting with byte 0x0a gives 31 hex digits starting "a", and the loop pads it
        // back to 32 as "0a...".
        StringBuilder hex = new StringBuilder(new BigInteger(1, hash).toString(16)); 
        while (hex.length() < 32){
          hex.insert(0, "0");
        }
                
        return hex.toString();
    }
    
    /**
     * 스트링의 SHA1 값을 구함
     * @param s 입력 스트링
     * @return SHA1 값
     */
    public static String getSHA1(String s){
        byte[] hash;
      
        try {        
            hash = MessageDigest.getInstance("SHA1").digest(s.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        StringBuilder hex = new StringBuilder(new BigInteger(1, hash).toString(16)); 
        // Same padding as getMd5, but to 40 hex digits, the length of a 160-bit SHA-1 digest.
        while (hex.length() < 40){
          hex.insert(0, "0");
        }
                
        return hex.toString();
    }

    public static String getSaltSecureId(Context ctx) {
        // Hashes the Android ID with "pp" in front; if that ID is null, Java string concatenation
        // hashes the literal "ppnull".
        return Util.getMd5("pp"+Util.getSecureId(ctx));
    }
    
    /**
     * android id 취득
     * @return unique한 device id.
     */
    public static String getSecureId(Context ctx) {
        ContentResolver res = ctx.getContentResolver();
        return Settings.Secure.getString(res, Settings.Secure.ANDROID_ID); 
    }

    private static synchronized void initGsonBuilder() {
        // Checked again inside the lock so two threads that both saw null in getGson build only
        // one instance.
        if (null == gson) {
            GsonBuilder builder = new GsonBuilder();
            
            // Null fields are written as JSON null rather than omitted.
            builder.serializeNulls();
            // A field named accessToken is written and read as "access_token".
            builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
            builder.disableHtmlEscaping();
            
            // DateParser 등록
            builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                // Dates arrive as a JSON number of epoch milliseconds; a string or object here
                // throws instead of parsing.
                public Date deserialize(JsonElement in, Type type, JsonDeserializationContext ctx) throws JsonParseException {
                    return new Date(in.getAsJsonPrimitive().getAsLong());
                }
            });

            builder.disableInnerClassSerialization();
            builder.setExclusionStrategies(new JsonExclusionStrategy());
            
            builder.registerTypeAdapter(JsonObjectWrapper.class, new JsonDeserializer<JsonObjectWrapper>() {
                public JsonObjectWrapper deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
                    JsonObjectWrapper wrapper = new JsonObjectWrapper();
                    try {
                        // Any element that is not a JSON object (array, primitive, null) leaves
                        // the wrapper holding null instead of failing the whole parse.
                        wrapper.setJsonObject(json.getAsJsonObject());
                    } catch(Throwable e) {
                        wrapper.setJsonObject(null);
                    }
                    
                    return wrapper;
                }
            });
            
            gson = builder.create();
        }
    }

    public static boolean isAdultGame(long gameId) {
        // Shares two IDs with isSpecialCase; the two checks are not the same set.
        return ((pmangMatgoA == gameId)
                ||(pmangPoker == gameId)
                ||(pmangNewMatgo == gameId)
                ||(pmangNewPoker == gameId));
    }

    public static boolean isEmailAddress(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    
    public static boolean isGalaxyS() {
    	return Build.MODEL.equals(MODEL_GALAXYS);
    }
    
    public static boolean isGalaxyS2() {
    	return Build.MODEL.equals(MODEL_GALAXYS2);
    }
    
	public static boolean isRootedDevice() {
	    // The checks short-circuit left to right, so the costlier file scan and exec of "su" run
	    // only when the earlier checks find nothing.
	    boolean result = (checkRootTag() || checkRootFiles() || checkRootRuntime());
	    PPLog.d("pplus", "RootedDevice :" + Boolean.toString(result));
	    return result;
	}

    public static boolean isSecureAttribute(String attr) {
        // Exact, case-sensitive match against the fixed list, which holds both underscore and
        // camelCase spellings of the purchase keys; a null attr throws NullPointerException.
        for (String a : secureAttributes) {
            if (attr.equals(a))
                return true;
        }
        return false;
    }
    
    public static boolean isShowPmangLoginBtn() {
        String languageCode = Locale.getDefault().getLanguage();
        // True only when the device language is Korean ("ko"), whatever the country.
        return languageCode.equals(Locale.KOREA.getLanguage());
    }
    
    public static boolean isSpecialCase(long gameId) {
        
        if ((pmangMatgoA == gameId)
                ||(pmangPoker == gameId)
                ||(maWangJun == gameId)
                ||(taJJa == gameId))
            return true;
        else 
            return false;
    }
    
    /**
     * tapsonic ID 목록에 포함되는지 체크한다.
     * @return
     */
    public static boolean isTapSonic(PPConfig.ApiServer server, long id) {
        // The long is boxed to Long, so List.contains compares by value: 206 gives true, 207 gives
        // false.
        return tapsonicId.contains(id);
    }
    
    public static boolean isVM() {
        return (isVmA() || isVmB() || isVmC());
    }

    private static boolean isVmA() {
        // Lowercasing BRAND first makes "Generic" and "GENERIC" match too.
        return ("generic".equals(android.os.Build.BRAND.toLowerCase()));
    }
    
    private static boolean isVmB() {
        // The first two products must match exactly; the third marker is matched as a
        // case-insensitive substring.
        return ("google_sdk".equals(Build.PRODUCT) 
                || "sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.toLowerCase().contains("bluestacks")
                );
    }
    
    /**
     * android kernel버전이 android-x86을 포함할경우 x86 에뮬레이터로 판단
     */
    private static boolean isVmC() {
        String kernelVersion = System.getProperty("os.version");
        if(kernelVersion != null) {
            PPLog.d("pplus", "isVM kernelVersion:" + kernelVersion);
        }

        // The kernel version is read from the JVM "os.version" property; a null property counts as
        // not an emulator.
        return (kernelVersion != null) && kernelVersion.contains("android-x86") ;
    }
    
    /**
     * user-agent 생성
     * @param agentStr 접속하는 agent 이름
     * @return
     */
    public static String makeUserAgentInfo(String agentStr) {
        // PPCore must already hold its config and TelephonyManager. For agent "X" the result looks
        // like "BrareNo SDK X (ANDROID <release>, <model>, <maker>, <pg>, <operator>,
        // <country>)".
        PPCore ppCore = PPCore.getInstance();
        TelephonyManager manager = ppCore.getTelephonyManager();
        
        String userAgent = "BrareNo SDK " + agentStr;
        
        userAgent += " (ANDROID " + Build.VERSION.RELEASE
                + ", " + Build.MODEL
                + ", " + Build.MANUFACTURER
                /* 게임그룹 구분자 */
                + ", " + ppCore.getConfig().optionalConfig.pg;
        
        // Operator and country are appended only when non-empty, so the parenthesized list holds
        // four to six entries.
        String operator = manager.getSimOperatorName();
        String country = manager.getSimCountryIso();
        
        if(!TextUtils.isEmpty(operator)) {
            userAgent += ", " + manager.getSimOperatorName();
        }
        if(!TextUtils.isEmpty(country)) {
            userAgent += ", " + manager.getSimCountryIso();
        }
        
        userAgent += ")";
        
        return userAgent;
    }
    
    /**
     * Map 생성
     * 
     * @param keysAndValues (key1, value1, key2, value2,...)
     * @return Map<String, Object>
     */
    public static LinkedHashMap<String, Object> newLinkedHashMap(Object... keysAndValues) {
        // The cast holds because ordered=true makes newMap build a LinkedHashMap; a call with no
        // arguments resolves to the non-varargs overload below instead.
        return (LinkedHashMap<String, Object>) newMap(true, keysAndValues);
    }
    
    /**
     * LinkedHashMap 생성
     * 
     * @return Map<K, V>
     */
    public static <K, V> Map<K, V> newLinkedHashMap() {
        return new LinkedHashMap<K, V>();
    }
    
    
    /**
     * List 생성
     * 
     * @return List<T>
     */
    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }

    /**
     * List 생성
     * 
     * @param capacity
     * @return List<T>
     */
    public static <T> List<T> newList(int capacity) {
        return new ArrayList<T>(capacity);
    }

    /**
     * List 생성
     * 
     * @param items
     * @return List<T>
     */
    public static <T> List<T> newList(T... items) {
        List<T> l = new ArrayList<T>();
        // Copies item by item into a resizable ArrayList, unlike the fixed-size list Arrays.asList
        // returns.
        for (T item : items) {
            l.add(item);
        }
        return l;
    }

    /**
     * @return Map<K, V>
     */
    public static <K, V> Map<K, V> newMap() {
        return new HashMap<K, V>();
    }
    
    /**
     * Map 생성
     * 
     * @param ordered
     * @param keysAndValues (key1, value1, key2, value2,...)
     * @return Map<String, Object>
     */
    private static Map<String, Object> newMap(boolean ordered, Object... keysAndValues) {
        Map<String, Object> m;
        if (ordered) {
            m = Util.newLinkedHashMap();
        } else {
            m = Util.newMap();
        }

        try {
            int i = 0;
            // Pairs are read two at a time; a trailing key without a value is dropped, so ("a", 1,
            // "b") gives {a=1}, and an empty array puts nothing.
            while (i <= keysAndValues.length - 2) {
                String key = keysAndValues[i++].toString();
                Object value = keysAndValues[i++];
                m.put(key, value);
            }
        } catch (Throwable t) {
            PPLog.w("pplus", "Util.newMap failed: wrong argument number?");
        }
        
        return m;
    }
    
    /**
     * Map 생성
     * 
     * @param keysAndValues (key1, value1, key2, value2,...)
     * @return Map<String, Object>
     */
    public static Map<String, Object> newMap(Object... keysAndValues) {
        return newMap(false, keysAndValues);
    }

    /**
     * Map 생성
     * 
     * @param keysAndValues (key1, value1, key2, value2,...)
     * @return Map<String, String>
     */
    public static Map<String, String> newStringMap(String... keysAndValues) {
        // Works like newMap, but keys are not converted with toString, so a null key is stored as
        // a HashMap null key rather than throwing.
        Map<String, String> m = Util.newMap();

        try {
            int i = 0;
            while (i <= keysAndValues.length - 2) {
                String key = keysAndValues[i++];
                String value = keysAndValues[i++];
                m.put(key, value);
            }
        } catch (Throwable t) {
            PPLog.w("pplus", "Util.newMap failed: wrong argument number?");
        }
        
        return m;
    }
}
