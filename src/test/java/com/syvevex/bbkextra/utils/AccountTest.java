package com.syvevex.bbkextra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvevex.bbkextra.R;
import com.syvevex.videoplayer.BBKVideoLibrary;
import com.syvevex.videoplayer.Host;
import com.syvevex.videoplayer.MainApp;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

// The account: log in from the library, the kept login and its re-checks, register,
// against the backend stand-in; then the catalog rules they rest on.
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String EMAIL = "parent@example.com";
    static final String PASSWORD = "bumblebee1";
    static final String CODE = "AC-PARENT-0001";
    static final String FREE_ONLY = "bbk_colors: not synced\n";
    static final String BOTH = "bbk_colors: not synced\nbbk_animals: not synced\n";
    /**
     * 86,400,000 ms.
     */
    static final long DAY = 24 * 3600 * 1000L;

    BBKVideoLibrary library;

    @BeforeClass
    public static void server() {
        Host.backend();
    }

    @Test
    public void logInFromTheLibrary() {
        start();
        Host.backend().grant(EMAIL, "bbk_animals");
        Dialog login = logIn(EMAIL, PASSWORD);
        // The catalog only lists bbk_animals once the login has fetched the account's titles.
        assertTrue(Host.run(30, () -> Host.shown(library).equals(BOTH)));
        // The worker thread shows the toast and closes the dialog, so its queue is drained before
        // checking them.
        drainWorker();
        assertFalse(login.isShowing());
        assertEquals("You are now logged in.", Host.lastToast());
        BBKKeyChain keys = new BBKKeyChain(MoonApp.getInstance());
        assertEquals(EMAIL, keys.stringValueForKey("user_email"));
        assertEquals(CODE, keys.stringValueForKey("user_access_code"));
    }

    @Test
    public void wrongLoginShowsTheMessageAndAsksAgain() {
        start();
        String wrong = "The account is incorrect. Please re-enter your email and password.";
        String[][] cases = {
                {EMAIL, "not-the-password", wrong},
                {"nobody@example.com", PASSWORD, "The account is could not be found. Please re-enter your email and password."},
                {EMAIL, "", wrong},
        };
        for (String[] c : cases) {
            // Dialogs from earlier cases stay in the shown list; counting first makes get(before)
            // the one this case opened.
            int before = dialogs(c[2]).size();
            logIn(c[0], c[1]);
            assertTrue(c[0] + "/" + c[1], Host.run(30, () -> dialogs(c[2]).size() > before));
            drainWorker();
            Dialog again = dialogs(c[2]).get(before);
            assertTrue(again.isShowing());
            // The login is asked again with the email kept.
            assertEquals(c[0], ((EditText) again.findViewById(R.id.txtUsername)).getText().toString());
        }
        // No failed login leaves an access code behind.
        assertNull(new BBKKeyChain(MoonApp.getInstance()).stringValueForKey("user_access_code"));
        assertEquals(FREE_ONLY, Host.shown(library));
    }

    // the next start: the key chain holds the login kept from the last run; the account owns bbk_animals
    public static class NextStart extends MainApp {
        @Override
        public void onCreate() {
            Host.backend().reset();
            Host.backend().grant(EMAIL, "bbk_animals");
            // Written before super.onCreate so startup finds them already saved.
            BBKKeyChain keys = new BBKKeyChain(this);
            keys.saveValue("user_email", EMAIL);
            keys.saveValue("user_access_code", CODE);
            keys.saveValue("user_access_response", "valid");
            super.onCreate();
        }
    }

    @Test
    @Config(application = NextStart.class)
    public void nextStartRechecksTheKeptLogin() {
        library = Robolectric.buildActivity(BBKVideoLibrary.class).setup().get();
        assertTrue(Host.run(30, () -> Host.shown(library).equals(BOTH)));
        drainWorker();
        // Any dialog holding a username field would mean the kept login was not accepted.
        for (Object d : ShadowDialog.getShownDialogs().toArray()) {
            assertNull("asked to log in", ((Dialog) d).findViewById(R.id.txtUsername));
        }
        assertEquals(CODE, MoonApp.getInstance().getMoonWorker().getUserAccessCode());
    }

    @Test
    public void validLoginIsRecheckedAfter24Hours() {
        start();
        MoonWorker worker = MoonApp.getInstance().getMoonWorker();
        BBKKeyChain keys = new BBKKeyChain(MoonApp.getInstance());
        logIn(EMAIL, PASSWORD);
        // A scheduled re-check shows that the login answer has been handled.
        assertTrue(Host.run(30, () -> worker.nextCheckAccessCode > 0));
        long last = keys.longValueForKey("user_access_last_response");
        // The next check is due 24 hours after the last valid answer, within 5 seconds.
        assertEquals(last + DAY, worker.nextCheckAccessCode, 5000);

        // the account gets bbk_animals; the app learns it at the re-check once its time has come
        // (the app reads the real clock, which the test can't move: the due time is moved instead)
        Host.backend().grant(EMAIL, "bbk_animals");
        assertEquals(FREE_ONLY, Host.shown(library));
        // last is already past, so the check is due. Idling the looper for 10 seconds lets the
        // worker's timer run it.
        worker.nextCheckAccessCode = last;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Host.run(30, () -> Host.shown(library).equals(BOTH)));
        assertTrue(keys.longValueForKey("user_access_last_response") > last);
    }

    @Test
    public void offlineDaysWarnThenRevoke() throws Exception {
        start();
        Host.backend().grant(EMAIL, "bbk_animals");
        logIn(EMAIL, PASSWORD);
        assertTrue(Host.run(30, () -> Host.shown(library).equals(BOTH)));
        MoonWorker worker = MoonApp.getInstance().getMoonWorker();
        BBKKeyChain keys = new BBKKeyChain(MoonApp.getInstance());
        String warning = "Please connect to the internet to verify subscription status.";
        String revoked = "Access temporarily revoked. Could not verify account, please connect to the internet to verify";
        int port;
        // The socket is closed at once, so nothing listens on that port and every request fails as
        // unreachable.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        System.setProperty("bbk.server", "http://127.0.0.1:" + port);
        try {
            // 6 days since the last valid answer: nothing said, retried in 15 minutes
            offlineCheck(worker, keys, 6 * DAY);
            // 6 days is still within the grace period: the check is retried in 15 minutes (900,000
            // ms), silently.
            assertEquals(15 * 60 * 1000L, worker.nextCheckAccessCode - System.currentTimeMillis(), 5000);
            assertTrue(dialogs(warning).isEmpty());
            // over 7 days: the warning, only once
            offlineCheck(worker, keys, 7 * DAY + 3600 * 1000L);
            // Repeated on purpose: a second check past 7 days must not show the warning again.
            offlineCheck(worker, keys, 7 * DAY + 3600 * 1000L);
            assertEquals(1, dialogs(warning).size());
            assertEquals(BOTH, Host.shown(library));
            // over 8 days: access revoked; the paid title leaves Purchased, the free one stays
            offlineCheck(worker, keys, 8 * DAY + 3600 * 1000L);
            assertEquals(1, dialogs(revoked).size());
            assertEquals(FREE_ONLY, Host.shown(library));
        } finally {
            // Puts the backend back in place of the dead port for later tests.
            Host.backend();
        }
    }

    @Test
    public void registerCreatesTheAccountAndLogsIn() {
        start();
        MoonWorker worker = MoonApp.getInstance().getMoonWorker();
        // true makes this a registration rather than a login.
        worker.checkWithLogin("new@example.com", "secret-1", true);
        assertTrue(Host.run(30, () -> worker.nextCheckAccessCode > 0));
        drainWorker();
        assertEquals("You are now logged in.", Host.lastToast());
        String code = new BBKKeyChain(MoonApp.getInstance()).stringValueForKey("user_access_code");
        // A new account gets its own code, with the AC- prefix and different from the parent
        // account's.
        assertTrue(code, code.startsWith("AC-") && !code.equals(CODE));
        assertEquals(code, worker.getUserAccessCode());

        // the account exists now: registering it with another password sends to Log In
        worker.checkWithLogin("new@example.com", "secret-2", true);
        String exists = "The account already exists. Please use Log In.";
        assertTrue(Host.run(30, () -> !dialogs(exists).isEmpty()));
        drainWorker();
        assertTrue(dialogs(exists).get(0).isShowing());
        assertTrue(dialogs(exists).get(0).findViewById(R.id.btnLogin) != null);
    }

    // a validation answer without the apps list (an unknown account) asks to log in again
    @Test
    public void anAnswerWithoutAppsAsksAgain() throws Exception {
        start();
        // Replaces the backend, answering every request with an apps-less body.
        HttpServer server = answering("{\"response\": \"not_found\"}", new CopyOnWriteArrayList<>());
        try {
            logIn("nobody@example.com", PASSWORD);
            String notFound = "The account is could not be found. Please re-enter your email and password.";
            assertTrue(Host.run(30, () -> !dialogs(notFound).isEmpty()));
        } finally {
            server.stop(0);
            Host.backend();
        }
    }

    // BBKNetwork sends a DELETE as a DELETE, and a POST's parameters as its form body
    @Test
    public void requestsCarryTheirMethodAndParameters() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer server = answering("{}", seen);
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("appid", "bbk_colors");
            new BBKNetwork(BBKNetwork.Method.DELETE, "videos/x/", params).fetchObject(null);
            new BBKNetwork(BBKNetwork.Method.POST, "videos/x/", params).fetchObject(null);
            // The trailing space is the empty body: a DELETE carries its parameters in the query.
            // A POST has no query and sends them as the body.
            assertTrue(Host.run(10, () -> seen.contains("DELETE /videos/x/?appid=bbk_colors ")
                    && seen.contains("POST /videos/x/ appid=bbk_colors")));
        } finally {
            server.stop(0);
            Host.backend();
        }
    }

    @Test
    public void catalogRules() throws Exception {
        MoonApp app = MoonApp.getInstance();
        // setAppIdOrder: unknown appids join; getAppsInOrder follows app_order
        app.setAppIdOrder(new JSONArray("[{appid: 't_b', app_order: 2}, {appid: 't_c', app_order: 1}, {appid: 't_a', app_order: 3}]"));
        assertEquals("t_c=null t_b=null t_a=null", codes(app));
        // Only t_c changes: its new order 4 moves it last, and the others keep theirs.
        app.setAppIdOrder(new JSONArray("[{appid: 't_c', app_order: 4}]"));
        assertEquals("t_b=null t_a=null t_c=null", codes(app));

        // setAppFreeCode: a known title holds the code as a free one; an unknown appid is left out
        app.setAppFreeCode("t_a", "FREE-A");
        // t_x is not in the catalog, so it is not added.
        app.setAppFreeCode("t_x", "FREE-X");
        assertEquals("t_b=null t_a=FREE-A t_c=null", codes(app));
        // Index 1 is t_a.
        assertTrue(app.getAppsInOrder().get(1).free_app);

        // saveApps: the server's list gives codes (unknown titles join); titles missing from it lose
        // their code, unless free
        app.saveApps(new JSONArray("[{app_id: 't_b', access_code: 'AC-1'}, {app_id: 't_d', access_code: 'AC-1'}]"));
        // t_d has no app_order yet and is listed first.
        assertEquals("t_d=AC-1 t_b=AC-1 t_a=FREE-A t_c=null", codes(app));
        // An empty list clears every code except the free one.
        app.saveApps(new JSONArray("[]"));
        assertEquals("t_d=null t_b=null t_a=FREE-A t_c=null", codes(app));
    }

    // ---- helpers ----

    // the launcher as the host starts it, once the catalog has arrived
    void start() {
        Host.backend().reset();
        library = Robolectric.buildActivity(BBKVideoLibrary.class).setup().get();
        assertTrue(Host.run(30, () -> Host.shown(library).equals(FREE_ONLY)));
    }

    // the library's Log In button, then the login dialog filled in and sent
    Dialog logIn(String email, String password) {
        library.findViewById(R.id.loginBtn).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.txtUsername)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    // a server put in the backend's place, giving this answer to each request and noting the request
    static HttpServer answering(String answer, List<String> seen) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("bbk.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    // the worker's due re-check, with the last valid answer that long ago (the server out of reach)
    void offlineCheck(MoonWorker worker, BBKKeyChain keys, long ago) {
        // Moves the last valid answer back by ago. A due time of 1 is long past, so the check runs
        // on the next idle.
        keys.saveValue("user_access_last_response", System.currentTimeMillis() - ago);
        worker.nextCheckAccessCode = 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The check is over once the worker has scheduled the next one in the future.
        assertTrue(Host.run(30, () -> worker.nextCheckAccessCode > System.currentTimeMillis()));
        drainWorker();
    }

    // lets the worker thread finish what it was handed (it shows the toasts, alerts and login dialogs)
    static void drainWorker() {
        AtomicBoolean done = new AtomicBoolean();
        // The handler runs posted work in order, so this flag is set only after everything handed
        // over earlier has run.
        MoonApp.getInstance().getMoonWorker().getHandler().post(() -> done.set(true));
        assertTrue(Host.run(30, done::get));
    }

    // the dialogs shown so far with this message: alerts, and login dialogs
    static List<Dialog> dialogs(String message) {
        List<Dialog> found = new ArrayList<>();
        for (Object o : ShadowDialog.getShownDialogs().toArray()) {  // a copy: the worker thread adds to it
            CharSequence text = null;
            if (o instanceof AlertDialog) {
                text = shadowOf((AlertDialog) o).getMessage();
            } else if (o instanceof Dialog) {
                // Login dialogs are not AlertDialogs; they show their message in a R.id.message
                // text view.
                View view = ((Dialog) o).findViewById(R.id.message);
                text = view instanceof TextView ? ((TextView) view).getText() : null;
            }
            if (text != null && message.equals(text.toString())) {
                found.add((Dialog) o);
            }
        }
        return found;
    }

    static String codes(MoonApp app) {
        StringBuilder sb = new StringBuilder();
        for (BBKApp a : app.getAppsInOrder()) {
            sb.append(sb.length() > 0 ? " " : "").append(a.appid).append('=').append(a.access_code);
        }
        return sb.toString();
    }
}
