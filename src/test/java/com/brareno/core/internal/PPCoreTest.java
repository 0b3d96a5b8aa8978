/*
 * Runs PPCore against a local API server for app 7, started on a free port before each test and
 * stopped after it, and checks how token errors reach callers. Await turns each asynchronous call
 * into a blocking get() that rethrows the delivered error.
 */
package com.brareno.core.internal;

import android.os.Handler;
import android.os.Looper;

import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.Member;

import java.util.HashMap;

import apiserver.ApiServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PPCoreTest {
    private ApiServerStandIn server;
    private PPCore core;

    @Before
    public void setUp() throws Exception {
        // The app id 7 and secret given to the server are the same ones the PPConfig below uses.
        server = new ApiServerStandIn(7, "secret");
        PPConfig.OptionalConfig opt = new PPConfig.OptionalConfig();
        opt.developEnvServerHost = "127.0.0.1";
        // start() returns the port the server listens on, and the DEV host settings point the core
        // at it.
        opt.developEnvServerPort = server.start();
        PPCore.init(RuntimeEnvironment.getApplication(), new PPConfig(7, "key", "secret", PPConfig.ApiServer.DEV, false, opt),
                new Handler(Looper.getMainLooper()), null);
        core = PPCore.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Registers a guest through registerWithSNS and blocks until the member arrives, giving the
     * server a token it can later expire.
     */
    private Member registerGuest() throws Throwable {
        Await<Member> registered = new Await<Member>();
        core.registerWithSNS(registered, "1.0", "guest", null, null, false, false, false, false);
        return registered.get();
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
