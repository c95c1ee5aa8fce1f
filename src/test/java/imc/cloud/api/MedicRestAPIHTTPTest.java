/*
 * Runs MedicRestAPIHTTP's GET and POST calls, and one AppAuthManager POST, against an HttpServer
 * on a free loopback port. Each test sets the reply with answer, sends a request, then checks both
 * the parsed reply and what the handler recorded about the request: its raw query, Authorization
 * header and body. The expect helper makes a GET with no arguments and returns the exception it
 * raised, so a test can go on to check that exception's message.
 */
package imc.cloud.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import imc.cloud.appauth.AppAuthManager;
import imc.cloud.exceptions.AuthorizationRequestException;
import imc.cloud.exceptions.NetworkIOException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * MedicRestAPIHTTP's bearer-token calls against a loopback server: only 401 is an error, and a
 * run of 401s is a network error for 30 minutes, then an authorization error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MedicRestAPIHTTPTest {
    private HttpServer server;
    private String url;
    /**
     * The handler writes these fields on the server's thread and the test reads them on its own,
     * so volatile makes each request's values visible once the call returns.
     */
    private volatile int status;
    private volatile String reply;
    private volatile String query, authorization, body;

    @Before
    public void startServer() throws Exception {
        // Android's HttpURLConnection (the okhttp in android-all) hands every error status to the
        // caller as FileNotFoundException, which the client relies on; the JVM's throws a plain
        // IOException for most of them.
        try {
            // The factory can be set only once per JVM; later tests get an Error, which is ignored
            // because the handler set by the first test stays in place, and returning null leaves
            // the other protocols on their default handlers.
            URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
        }
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            body = read(exchange.getRequestBody());
            // The reply is read on every request, so answer must run before any call that reaches
            // the server.
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.getResponseHeaders().add("content-type", "application/json");
            // The length is the byte count, so a "{}" reply sends a fixed length of 2.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/tag/manifest/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void unauthorizedIsANetworkErrorUntilThirtyMinutesHavePassed() throws Exception {
        MedicRestAPIHTTP http = new MedicRestAPIHTTP();
        // A null token fails with an authorization error before any answer has been set.
        expect(AuthorizationRequestException.class, http, null);

        answer(401, "{\"detail\":\"token\"}");
        expect(NetworkIOException.class, http, "t");
        // The 30 minutes count from the first 401 of the run.
        Field since = MedicRestAPIHTTP.class.getDeclaredField("unableToVerifyTokenTime");
        since.setAccessible(true);
        // Moving the start of the run back 31 minutes puts it past the 30-minute limit, so the
        // next 401 is raised as an authorization error carrying the reply body as its message.
        since.setLong(http, System.currentTimeMillis() - 31 * 60 * 1000L);
        AuthorizationRequestException e = expect(AuthorizationRequestException.class, http, "t");
        assertEquals("{\"detail\":\"token\"}", e.getMessage());

        // Any other reply ends the run, so the next 401 starts a new one.
        answer(200, "{}");
        http.sendGetJSON_CG2(url, null, "t");
        answer(401, "{}");
        expect(NetworkIOException.class, http, "t");
    }

    @Test
    public void pagedReplyComesBackWithTheQueryAsWritten() throws Exception {
        answer(200, "{\"results\":{\"list\":[{\"tag_id\":\"7\"}],\"pages\":{\"page\":{\"total\":3,\"current\":2}}}}");
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("project_uuid", "p 1+2");
        args.put("page_size", "50");
        args.put("page", "2");

        JSONObject results = new MedicRestAPIHTTP().sendGetJSON_CG2(url, args, "t").getJSONObject("results");

        // The CG2 GET turns both the space and the plus in "p 1+2" into %20, giving p%201%202, and
        // keeps the arguments in insertion order.
        assertEquals("project_uuid=p%201%202&page_size=50&page=2", query);
        assertEquals("Bearer t", authorization);
        assertEquals("7", results.getJSONArray("list").getJSONObject(0).getString("tag_id"));
        assertEquals(2, results.getJSONObject("pages").getJSONObject("page").getInt("current"));

        // the first API's GET encodes each value, and keeps the separators
        new MedicRestAPIHTTP().sendGetJSON(url, args, null, MedicRestAPIHTTP.CommType.JSON);
        // Here the plus becomes %2B, so the same value reads p%201%2B2.
        assertEquals("project_uuid=p%201%2B2&page_size=50&page=2", query);
    }

    @Test
    public void errorReplyOtherThan401IsReturnedAsTheReply() throws Exception {
        answer(400, "{\"success\":false,\"error\":{\"errorCode\":4040}}");
        Map<String, Object> args = new LinkedHashMap<>();
        // The integer 5 arrives as the string "5", while JSONObject.NULL stays a JSON null under
        // its key.
        args.put("tag_id", 5);
        args.put("participant_uuid", JSONObject.NULL);

        // A 400 status returns the parsed body instead of throwing.
        JSONObject reply = new MedicRestAPIHTTP().sendPostJSON_CG2(url, args, "t");

        assertEquals(4040, reply.getJSONObject("error").getInt("errorCode"));
        JSONObject sent = new JSONObject(body);
        assertEquals("5", sent.getString("tag_id"));
        assertTrue(sent.has("participant_uuid") && sent.isNull("participant_uuid"));
    }

    @Test
    public void revokedTokenIsSentAsWritten() throws Exception {
        answer(200, "{}");
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("token", "a+b/c=");

        AppAuthManager.getInstance(RuntimeEnvironment.getApplication()).sendPostJSON(url, args, "a+b/c=");

        // The form body encodes each reserved character, so "a+b/c=" becomes a%2Bb%2Fc%3D.
        assertEquals("token=a%2Bb%2Fc%3D", body);
    }

    private void answer(int status, String reply) {
        this.status = status;
        this.reply = reply;
    }

    private <T extends Exception> T expect(Class<T> type, MedicRestAPIHTTP http, String token) {
        try {
            http.sendGetJSON_CG2(url, null, token);
        } catch (Exception e) {
            // The exception must be of exactly this class; a subclass fails the assertion.
            assertEquals(type, e.getClass());
            return type.cast(e);
        }
        // fail throws, so the null return is never reached.
        fail("no " + type.getSimpleName());
        return null;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until read returns -1, then decodes the collected bytes as
        // UTF-8.
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
