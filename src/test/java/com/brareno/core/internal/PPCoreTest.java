package com.brareno.core.internal;

import android.os.Handler;
import android.os.Looper;

import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.model.AutologinCallback;
import com.brareno.core.internal.model.PayLimitResult;
import com.brareno.core.model.AppBanner;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.Member;
import com.brareno.core.model.YN;

import java.util.HashMap;
import java.util.List;

import apiserver.ApiServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PPCoreTest {
    private ApiServerStandIn server;
    private PPCore core;

    @Before
    public void setUp() throws Exception {
        server = new ApiServerStandIn(7, "secret");
        PPConfig.OptionalConfig opt = new PPConfig.OptionalConfig();
        opt.developEnvServerHost = "127.0.0.1";
        opt.developEnvServerPort = server.start();
        PPCore.init(RuntimeEnvironment.getApplication(), new PPConfig(7, "key", "secret", PPConfig.ApiServer.DEV, false, opt),
                new Handler(Looper.getMainLooper()), null);
        core = PPCore.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Member registerGuest() throws Throwable {
        Await<Member> registered = new Await<Member>();
        core.registerWithSNS(registered, "1.0", "guest", null, null, false, false, false, false);
        return registered.get();
    }

    @Test
    public void guestRegistrationThenAutoLoginReturnsTheSameMember() throws Throwable {
        Member guest = registerGuest();
        assertEquals(YN.Y, guest.getAnonymousYn());
        assertTrue(core.isLoggedIn());

        final Await<Member> autoLogin = new Await<Member>();
        core.autoLogin(new AutologinCallback() {
            @Override
            public void onLoginSuccess(Member me) {
                autoLogin.onSuccess(me);
            }

            @Override
            public void onFail(Throwable t) {
                autoLogin.onError(t);
            }

            @Override
            public void onAdultAuthRequired(Member me) {
                autoLogin.onError(new AssertionError("adult auth"));
            }
        }, "1.0");
        assertEquals(guest.getMemberNo(), autoLogin.get().getMemberNo());
        assertTrue(core.getJsonLoginResult().contains("\"access_token\""));
    }

    @Test
    public void nicknameSetThenReadAndATakenOneIsRefused() throws Throwable {
        server.addMember("facebook", "t1", "taken");
        registerGuest();
        Await<Boolean> set = new Await<Boolean>();
        core.setProfileNickname(set, "ab");
        assertTrue(set.get());
        Await<HashMap<String, String>> read = new Await<HashMap<String, String>>();
        core.getProfileNickname(read);
        assertEquals("ab", read.get().get("nickname"));

        Await<Boolean> taken = new Await<Boolean>();
        core.setProfileNickname(taken, "taken");
        try {
            taken.get();
            fail();
        } catch (ApiFailException e) {
            assertEquals(ErrorCode.API_ERR_CONDITION.code, e.resultCode);
            assertEquals("the nickname is taken", e.getErrorMessageDetail());
        }
    }

    @Test
    public void payLimitUnderAndOver() throws Throwable {
        long memberNo = registerGuest().getMemberNo();
        server.addItem("small", 300, "consumable");
        server.addItem("big", 1000, "consumable");
        server.setPayLimit(memberNo, 1500, 1000, false);

        Await<PayLimitResult> small = new Await<PayLimitResult>();
        core.getPayLimit(small, "small", false);
        assertEquals(YN.Y, small.get().isPossiblePay());
        assertEquals(YN.N, small.get().isFirstPay());
        Await<PayLimitResult> big = new Await<PayLimitResult>();
        core.getPayLimit(big, "big", false);
        assertEquals(YN.N, big.get().isPossiblePay());
        assertEquals(500, big.get().getRemainingAmount());
    }

    @Test
    public void bannerListIsKept() throws Throwable {
        server.addBanner(3, "IMG", "event", "http://127.0.0.1/b.png", 1, false);
        Await<List<AppBanner>> banners = new Await<List<AppBanner>>();
        core.listPromotionBanners(banners, null);
        assertEquals("http://127.0.0.1/b.png", banners.get().get(0).getImgUrl());
        assertEquals(3, core.getPromotionBannerList().get(0).getAppBannerId());
    }

    @Test
    public void unknownOrExpiredTokenGivesTheServerCode() throws Throwable {
        Await<Member> unknown = new Await<Member>();
        core.loginByAccessToken(unknown, "1.0", "nope");
        try {
            unknown.get();
            fail();
        } catch (ApiFailException e) {
            assertEquals(ErrorCode.API_ERR_AUTH_ACCESS_TOKEN.code, e.resultCode);
            assertEquals(ErrorCode.API_ERR_AUTH_ACCESS_TOKEN.name(), e.getMessage());
        }
        assertFalse(core.isLoggedIn());

        registerGuest();
        server.expireTokens();
        Await<HashMap<String, String>> read = new Await<HashMap<String, String>>();
        core.getProfileGender(read);
        try {
            read.get();
            fail();
        } catch (ApiFailException e) {
            assertEquals(ErrorCode.API_ERR_AUTH_ACCESS_TOKEN.code, e.resultCode);
        }
    }
}
