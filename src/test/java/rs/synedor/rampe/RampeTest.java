/*
 * These tests drive the launcher, login, barrier-list and change-password activities under
 * Robolectric against a local HTTP server bound to the host and port of the app's url string. The
 * server decodes each form body `data=<JSON>`, records the JSON in requests and answers with the
 * canned reply stored for its action number. AsyncTask background work runs inline on the calling
 * thread, and the tests idle the main looper so that posted results, toasts and started activities
 * become visible. The shared preferences file holds the saved login; the tests seed it and check
 * it.
 */
package rs.synedor.rampe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs from its launcher activity, against a local server on the url's port. */
@RunWith(RobolectricTestRunner.class)
public class RampeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the activities read the saved user, site and barriers from.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("rs.synedor.rampe", Context.MODE_PRIVATE);
    /**
     * Requests are kept in arrival order, so a test reads index 0 for the first one or the last
     * entry for the newest one. Background polls are recorded here too.
     */
    private final List<JSONObject> requests = new ArrayList<>();
    /**
     * The key is the action number. Calling serve again for the same action replaces its reply,
     * and the next request picks up the new reply.
     */
    private final Map<Integer, String> replies = new HashMap<>();
    /**
     * This stays null until the first serve call. The unreachable-server test never calls serve,
     * so nothing listens on the port.
     */
    private HttpServer server;

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port, so the next test's create can bind it again.
        if (server != null) server.stop(0);
    }

    /** Answers requests of the given action with the reply; the first call starts the server. */
    private void serve(int action, String reply) throws Exception {
        replies.put(action, reply);
        // Once the server runs, later calls only update replies. The handler reads that map on
        // every request.
        if (server != null) return;
        URL url = new URL(app.getString(R.string.url));
        // A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer;
            try {
                // A body without the form prefix counts as malformed and goes to the catch below.
                if (!body.startsWith("data=")) throw new IllegalArgumentException(body);
                JSONObject request = new JSONObject(URLDecoder.decode(body.substring(5), StandardCharsets.UTF_8));
                requests.add(request);
                // An action with no stored reply gets `{"err":9}`.
                answer = replies.getOrDefault(request.getInt("action"), "{\"err\":9}").getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // Any malformed request, or JSON without an int action, is answered with an empty
                // body.
                answer = new byte[0];
            }
            // The content length equals the exact byte count of the answer.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    private void idle() {
        // This runs the main-looper tasks that are already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<? extends Activity> expected) {
        // getNextStartedActivity consumes the intent, so each call checks the next activity
        // started. If none was started, the next line fails with a NullPointerException.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void assertLoggedOffTo(Class<? extends Activity> screen) {
        // The default `"x"` makes an absent key fail the check, so logoff must store empty strings
        // rather than remove the keys.
        assertEquals("", prefs.getString("username", "x"));
        assertEquals("", prefs.getString("password", "x"));
        nextStarted(screen);
    }

    /** Opens MainActivity for a saved user with three barriers, polled with the given statuses. */
    private MainActivity loggedIn(String statuses) throws Exception {
        // These are three barriers in list order with ids 1, 2 and 3. Types 20 and 27 show entry
        // icons and type 30 shows exit icons.
        prefs.edit().putString("username", "petar").putString("password", "rampa123").putInt("id_obj", 1)
                .putString("device_ids", "1,2,3").putString("device_names", "Ulaz,Izlaz,Teretni")
                .putString("device_types", "20,30,27").apply();
        // The statuses string is comma-separated, one value per barrier in the same order as
        // device_ids.
        serve(1, "{\"err\":0,\"action\":1,\"statuses\":\"" + statuses + "\"}");
        // setup() takes the activity through create, start and resume, which is where the first
        // poll is triggered.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.listViewRampe);
        // Each call builds a fresh row view from the adapter, so it reflects the statuses the
        // adapter holds at that moment.
        return list.getAdapter().getView(position, null, list);
    }

    private int icon(View row) {
        // The icon is identified by the drawable resource id it was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.imageViewType)).getDrawable()).getCreatedFromResId();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void launchWithNoSavedUserOpensLogin() {
        // With no saved username the launcher activity starts the login screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        nextStarted(LoginActivity.class);
    }

    @Test
    public void loginSavesUserAndShowsBarriers() throws Exception {
        serve(0, "{\"err\":0,\"action\":0,\"id_obj\":7,\"role_id\":1,\"devices_id\":\"1,2\","
                + "\"devices_name\":\"Ulaz,Izlaz\",\"devices_type\":\"20,30\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editTextUsername, "petar");
        // The `+`, `&` and non-ASCII character check the form encoding. Unencoded, `+` would
        // decode to a space and `&` would split the field. The asserts below show the value
        // survives the trip and the save unchanged.
        type(login, R.id.editTextPassword, "rampa+1&š");
        login.findViewById(R.id.buttonOk).performClick();
        idle();

        JSONObject sent = requests.get(0);
        assertEquals(0, sent.getInt("action"));
        assertEquals("petar", sent.getString("username"));
        assertEquals("rampa+1&š", sent.getString("password"));
        assertEquals("rampa+1&š", prefs.getString("password", ""));
        assertEquals(7, prefs.getInt("id_obj", 0));
        // The default 10 differs from the 1 in the reply, so a missing key fails the check.
        assertEquals(1, prefs.getInt("role_id", 10));
        assertEquals("20,30", prefs.getString("device_types", ""));

        // MainActivity is built from the intent login actually started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        ListView list = main.findViewById(R.id.listViewRampe);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Izlaz", ((TextView) row(main, 1).findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void wrongCredentialsStayOnLogin() throws Exception {
        serve(0, "{\"err\":1,\"action\":0}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The fields are left empty. The server answers err 1 whatever is sent.
        login.findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals("Korisnik nije nađen!", ShadowToast.getTextOfLatestToast());
        // Null means no activity was started, so the user stays on login.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", prefs.getString("username", ""));
    }

    @Test
    public void pollSetsEachRowFromItsStatusEverySecond() throws Exception {
        // These statuses give a worked example of each row. Row 0 has 10, so its button is enabled
        // with a black entry icon. Row 1 (type 30) has 13, so its button is disabled with a red
        // exit icon. Row 2 (type 27) has 12 and shows a black entry icon.
        MainActivity main = loggedIn("10,13,12");
        idle();
        assertEquals(1, requests.get(0).getInt("action"));
        assertTrue(row(main, 0).findViewById(R.id.buttonOtvori).isEnabled());
        assertEquals(R.drawable.enterblack, icon(row(main, 0)));
        assertFalse(row(main, 1).findViewById(R.id.buttonOtvori).isEnabled());
        assertEquals(R.drawable.exitred, icon(row(main, 1)));
        assertEquals(R.drawable.enterblack, icon(row(main, 2)));

        // The second poll gives row 0 the value 9 (red entry icon), row 1 the value 11 (black exit
        // icon) and row 2 the value 0 (button disabled).
        serve(1, "{\"err\":0,\"action\":1,\"statuses\":\"9,11,0\"}");
        // Advancing the clock one second runs exactly one more scheduled poll, which is why
        // requests then holds two entries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, requests.size());
        assertEquals(R.drawable.enterred, icon(row(main, 0)));
        assertEquals(R.drawable.exitblack, icon(row(main, 1)));
        assertFalse(row(main, 2).findViewById(R.id.buttonOtvori).isEnabled());
    }

    @Test
    public void openSendsTheRowsBarrierAndShowsServerError() throws Exception {
        serve(4, "{\"err\":3,\"action\":4}");
        MainActivity main = loggedIn("10,10,10");
        // Row 1 maps to the barrier with id 2, the device_id the open request must carry.
        row(main, 1).findViewById(R.id.buttonOtvori).performClick();
        idle();

        // The newest request is taken because the poll is recorded before the open.
        JSONObject open = requests.get(requests.size() - 1);
        assertEquals(4, open.getInt("action"));
        assertEquals(2, open.getInt("device_id"));
        assertEquals("petar", open.getString("username"));
        // The toast is the failure string followed directly by the err number.
        assertEquals(app.getString(R.string.action_failed_errno) + 3, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoffClearsCredentialsAndShowsLogin() throws Exception {
        MainActivity main = loggedIn("10,10,10");
        shadowOf(main).clickMenuItem(R.id.logoff);
        idle();
        assertLoggedOffTo(LoginActivity.class);
    }

    @Test
    public void changePasswordSendsTypedAndNewPasswordAndLogsOff() throws Exception {
        // The first reply fails with err 5. A later serve call switches the same action to
        // success.
        serve(18, "{\"err\":5,\"action\":18}");
        MainActivity main = loggedIn("10,10,10");
        shadowOf(main).clickMenuItem(R.id.changePassword);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                nextStarted(ChangePasswordActivity.class)).setup().get();
        type(change, R.id.editTextCurrentPassword, "stara");
        type(change, R.id.editTextNewPassword, "nova");
        type(change, R.id.editTextRepeatPassword, "nova");
        change.findViewById(R.id.buttonOk).performClick();
        idle();
        JSONObject sent = requests.get(requests.size() - 1);
        assertEquals(18, sent.getInt("action"));
        // The new password travels in param. The password field carries the current password as
        // typed, not the saved one.
        assertEquals("nova", sent.getString("param"));
        assertEquals("stara", sent.getString("password"));
        assertEquals("Lozinka nije promenjena, serverska greška br. 5", ShadowToast.getTextOfLatestToast());
        // A failed change keeps the user logged in.
        assertEquals("petar", prefs.getString("username", ""));

        serve(18, "{\"err\":0,\"action\":18}");
        // The typed fields are still filled, so this click sends the same request again, this time
        // answered with err 0.
        change.findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals("Lozinka je uspešno promenjena!", ShadowToast.getTextOfLatestToast());
        // A successful change clears the credentials and returns to MainActivity rather than to
        // login.
        assertLoggedOffTo(MainActivity.class);
    }

    @Test
    public void changePasswordChecksFieldsAndCancelGoesBack() throws Exception {
        serve(18, "{\"err\":0,\"action\":18}");
        // No user is saved here, because the field checks happen before any request is sent.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.editTextNewPassword, "nova");
        // Only the new password is typed, so the empty current password is reported first.
        change.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.not_empty_password), ShadowToast.getTextOfLatestToast());

        type(change, R.id.editTextCurrentPassword, "stara");
        type(change, R.id.editTextRepeatPassword, "druga");
        change.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.passwords_dont_match), ShadowToast.getTextOfLatestToast());
        // Although the server is running, neither invalid attempt reached it.
        assertTrue(requests.isEmpty());

        change.findViewById(R.id.buttonCancel).performClick();
        nextStarted(MainActivity.class);
    }

    @Test
    public void unreachableServerShowsNoCommunication() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals(app.getString(R.string.no_communication), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
