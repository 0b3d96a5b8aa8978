/*
 * Exercises RequestProcessor against an in-process HttpServer on a free local port. The server
 * records the last request's headers and path and always answers with the same small JSON body.
 * The core is initialised with the DEV host pointing at that server and a /v4 prefix. The tests
 * check which headers each auth type adds, how the prefix and path parameters build the url, and
 * how a refused connection, a 404 and a truncated body surface as failures.
 */
package com.brareno.core.internal;

import android.os.Handler;
import android.os.Looper;

import com.brareno.core.PPConfig;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.request.ApiRequest;
import com.brareno.core.internal.request.CustomUrlRequest;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.UrlFileGetRequest;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.Util;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RequestProcessorTest {
    private HttpServer server;
    /**
     * Volatile because the server thread writes these fields and the test thread reads them after
     * exec returns.
     */
    private volatile Headers headers;
    private volatile String path;
    private RequestProcessor processor;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                headers = exchange.getRequestHeaders();
                path = exchange.getRequestURI().toString();
                byte[] body = "{\"result_code\":\"0\",\"data\":true}".getBytes();
                // A path containing missing gets a 404. A path containing cut declares ten more
                // bytes than it sends, so the client sees a body that ends early.
                exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("cut") ? body.length + 10 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        PPConfig.OptionalConfig opt = new PPConfig.OptionalConfig();
        opt.developEnvServerHost = "127.0.0.1";
        opt.developEnvServerPort = server.getAddress().getPort();
        opt.developEnvUrlPrefix = "/v4";
        PPCore.init(RuntimeEnvironment.getApplication(), new PPConfig(7, "key", "secret", PPConfig.ApiServer.DEV, false, opt),
                new Handler(Looper.getMainLooper()), null);
        processor = PPCore.getInstance().getRequestProcessor();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void exec(ApiAuthType authType, Map<String, Object> params) throws Throwable {
        // Every call uses the same GET /things/{id} template, so only the auth type changes
        // between requests.
        processor.exec(new ApiRequest<Boolean>("GET", "/things/{id}", authType, Boolean.class), params);
    }

    @Test
    public void eachAuthTypeSendsItsHeaders() throws Throwable {
        // NO_AUTH sends no token or app id, yet still carries fp, ts and pp-imei; cp-ud is absent
        // for an ApiRequest.
        exec(ApiAuthType.NO_AUTH, Util.newMap("id", 5));
        // The id fills the placeholder and the /v4 prefix is prepended, with a query string
        // following.
        assertTrue(path, path.startsWith("/v4/things/5?"));
        assertNull(headers.getFirst("access_token"));
        assertNull(headers.getFirst("app_id"));
        assertNotNull(headers.getFirst("fp"));
        assertNotNull(headers.getFirst("ts"));
        assertNotNull(headers.getFirst("pp-imei"));
        assertNull(headers.getFirst("cp-ud"));

        // APP_AUTH adds app_id as 7 from the config, but neither app_key nor a token.
        exec(ApiAuthType.APP_AUTH, Util.newMap("id", 5));
        assertEquals("7", headers.getFirst("app_id"));
        assertNull(headers.getFirst("app_key"));
        assertNull(headers.getFirst("access_token"));

        // TOKEN_APP_AUTH sends an access_token header even though nothing has logged in; only the
        // header's presence is checked.
        exec(ApiAuthType.TOKEN_APP_AUTH, Util.newMap("id", 5));
        assertTrue(headers.containsKey("access_token"));
        assertEquals("7", headers.getFirst("app_id"));

        // A CustomUrlRequest's path also gets the /v4 prefix and carries cp-ud set to the salted
        // secure id of the app context.
        processor.exec(new CustomUrlRequest("/game/echo", "POST", "UTF-8", false, "{}"), null);
        assertEquals("/v4/game/echo", path);
        assertEquals(Util.getSaltSecureId(RuntimeEnvironment.getApplication()), headers.getFirst("cp-ud"));
    }

    @Test
    public void aRefusedConnectionIsA408() throws Throwable {
        // Binding port 0 and then closing the socket yields a local port with nothing listening,
        // so the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        try {
            // Built directly with an empty prefix instead of using the core's processor; the
            // refusal must surface as RequestFailException with status 408.
            new RequestProcessor("127.0.0.1", "", port).exec(new ApiRequest<Boolean>("GET", "/x", ApiAuthType.NO_AUTH, Boolean.class), null);
            fail();
        } catch (RequestFailException e) {
            assertEquals(408, e.statusLine.getStatusCode());
        }
    }

    @Test
    public void fileDownloadOfAMissingOrCutPageFails() throws Throwable {
        // UrlFileGetRequest takes a full url. The 404 keeps its status code, while cut.png's short
        // body fails with an IOException instead.
        try {
            processor.exec(new UrlFileGetRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png"), null);
            fail();
        } catch (RequestFailException e) {
            assertEquals(404, e.statusLine.getStatusCode());
        }
        try {
            processor.exec(new UrlFileGetRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/cut.png"), null);
            fail();
        } catch (IOException expected) {
        }
    }
}
