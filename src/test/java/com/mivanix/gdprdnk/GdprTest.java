/*
 * Tests Manager, JsonGetter and GDPRRequest under Robolectric against a local HTTPS server that
 * answers from stubs/config.json. Before each test, Reset clears the static state that UserData
 * and Manager keep for the whole JVM, starts a server that places callers in DE and points
 * Manager's two URLs at it. StopServer shuts that server down after each test, so every test
 * starts from the same state whatever order JUnit runs them in.
 */
package com.mivanix.gdprdnk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class GdprTest {
    Context context;
    ConfigServer server;

    @Before
    public void Reset() throws Exception {
        // These statics outlive a single test, so they are put back here; otherwise a saved answer
        // or cached texts from an earlier test would change later results.
        UserData.sPrefs = null;
        UserData.editor = null;
        Manager.JsonTexts = "-1";
        Manager.gdprTurnOff = false;
        context = RuntimeEnvironment.getApplication();
        Serve("DE");
    }

    @After
    public void StopServer() {
        server.Stop();
    }

    void Serve(String country) throws Exception {
        server = new ConfigServer(country);
        server.Start();
        // Both URLs end in "bundle_id=" so that callers append the package name, and the server
        // strips that prefix from the query to look the bundle up.
        Manager.whereamiUrl = server.BaseUrl() + "/api/whereami?bundle_id=";
        Manager.textsUrl = server.BaseUrl() + "/api/idfa?bundle_id=";
    }

    @Test
    public void CheckNeedShowLoadsTextsOfLanguage() throws Exception {
        // The config has the bundle switched on, DE counts as inside the zone and no answer is
        // saved yet, so the result is 1, meaning the texts must be shown.
        assertEquals(1, Manager.CheckNeedShow(context, "de"));

        JSONObject texts = new JSONObject(Manager.GdprTexts());
        // The expected texts come from the same file the server answers from, so editing
        // config.json does not break this test.
        JSONObject served = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/config.json")), "UTF-8"))
                .getJSONObject(context.getPackageName()).getJSONObject("texts").getJSONObject("de");
        for (String name : new String[] {"title", "text", "terms", "policy", "ok"}) {
            // The served keys carry the "gdrp_" prefix, while GdprTexts exposes the same values
            // under "gdpr_" keys.
            assertEquals(served.getString("gdrp_" + name), texts.getString("gdpr_" + name));
        }

        // A language that is not served leaves no object cached to read later keys from.
        JsonGetter getter = new JsonGetter(Manager.textsUrl + context.getPackageName());
        assertEquals("", getter.ParseJsonResponse("gdrp_title", "0", "fr", false));
        assertEquals("", getter.ParseJsonResponse("status", "0", "fr", false));
    }

    @Test
    public void SavedAnswerNeedsNoShow() {
        Manager.SaveUserAnswer(context);
        assertEquals(0, Manager.CheckNeedShow(context, "en"));
    }

    @Test
    public void CheckNativeFollowsBundleSwitch() {
        // The app's bundle is switched on in the config, but an unknown bundle gets "0" from the
        // server, so CheckNative fails and sets gdprTurnOff.
        assertTrue(Manager.CheckNative(context, Manager.whereamiUrl + context.getPackageName()));
        assertFalse(Manager.gdprTurnOff);
        assertFalse(Manager.CheckNative(context, Manager.whereamiUrl + "com.example.unknown"));
        assertTrue(Manager.gdprTurnOff);
    }

    @Test
    public void SendRequestPostsAndReturnsBody() throws Exception {
        String body = new GDPRRequest().SendRequest(Manager.whereamiUrl + context.getPackageName());
        assertEquals("1", new JSONObject(body).getJSONObject("data").getString("gdrp_on"));
        // An empty URL gives an empty body instead of an exception.
        assertEquals("", new GDPRRequest().SendRequest(""));
    }

    @Test
    public void NoNetworkGives3() {
        // With no active network, the check returns 3 before any request is sent.
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals(3, Manager.CheckNeedShow(context, "en"));
    }

    @Test
    public void CallerOutsideZoneGives2() throws Exception {
        // The server is restarted with US, which is not in its zone list, so it answers "false"
        // for gdpr_country.
        server.Stop();
        Serve("US");
        assertEquals(2, Manager.CheckNeedShow(context, "en"));
    }

    @Test
    public void SecondCheckInOneProcessStillShows() {
        // No answer is saved between the two calls, so the second call still returns 1.
        assertEquals(1, Manager.CheckNeedShow(context, "en"));
        assertEquals(1, Manager.CheckNeedShow(context, "en"));
    }

    @Test
    public void FailedRequestFavoursShowing() {
        // Plain HTTP to localhost with no port given, where the request is expected to fail, and a
        // failed request still leads to showing the texts.
        assertTrue(Manager.StartShowNative(context, "http://localhost/api/whereami?bundle_id="));
    }
}
