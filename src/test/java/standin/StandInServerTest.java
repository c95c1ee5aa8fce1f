package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void appAuthSignsInOverHttpsAndTheCloudKnowsTheBearer() throws Exception {
        Object[] got = new Object[2];
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(StandInServer.ISSUER), (config, ex) -> { got[0] = config; got[1] = ex; });
        AuthorizationServiceConfiguration config = await(got);

        AuthorizationRequest request = new AuthorizationRequest.Builder(config, StandInServer.CLIENT_ID, "code",
                Uri.parse(StandInServer.REDIRECT_URI)).setScope("openid email profile offline_access").build();
        String refused = StandInServer.authorize(request.toUri().toString(), "alice@example.com", "wrong");
        assertEquals("access_denied", Uri.parse(refused).getQueryParameter("error"));
        String redirect = StandInServer.authorize(request.toUri().toString(), "alice@example.com", "alice-pass-1");
        AuthorizationResponse response = new AuthorizationResponse.Builder(request).fromUri(Uri.parse(redirect)).build();

        // AppAuth checks the PKCE exchange and the ID token's issuer, audience, times and nonce.
        AuthorizationService service = new AuthorizationService(RuntimeEnvironment.getApplication());
        service.performTokenRequest(response.createTokenExchangeRequest(), (tokens, ex) -> { got[0] = tokens; got[1] = ex; });
        TokenResponse tokens = await(got);
        assertNotNull(tokens.idToken);

        JSONObject user = get("/acct/api/account/user/?subject=sub-alice", tokens.accessToken).getJSONObject("results")
                .getJSONArray("list").getJSONObject(0);
        assertEquals("alice@example.com", user.getString("email"));
        assertNull(get("/acct/api/account/user/?subject=sub-alice", "not-a-token"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Object[] got) throws Exception {
        got[0] = null;
        got[1] = null;
        for (int i = 0; i < 400 && got[0] == null && got[1] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        if (got[1] != null) throw (AuthorizationException) got[1];
        return (T) got[0];
    }

    /** GET with a bearer token; null when the server answers 401. */
    private static JSONObject get(String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.BASE + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (c.getResponseCode() == 401) return null;
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }
}
