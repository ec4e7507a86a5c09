/*
 * Tests the application class through its login, activation, unlock, deactivation, dialog, URL,
 * auth-header and push paths against a local server. setUp starts the server, points the config's
 * three base URLs at it and opens LoginActivity, so a test can go through the UI or call the
 * application directly. Calls that report through setUiHandler land in m_recorder, and next pumps
 * the main looper until one arrives; nextDialog does the same for dialogs. Most tests therefore
 * make a call, then take the next recorded message or dialog and compare it.
 */
package com.lanrinex.kinderschutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.lanrinex.kinderschutz.activity.frontend.BookingActivity;
import com.lanrinex.kinderschutz.activity.frontend.LoginActivity;
import com.lanrinex.kinderschutz.util.SecurePreferences;
import com.lanrinex.kinderschutz.util.UiMsg;
import com.lanrinex.kinderschutz.util.VendorProviderIntegration;
import com.mirito.cyansmartprotection.api.result.InternetSubscriber;
import com.mirito.cyansmartprotection.config.CyanConfig;
import com.mirito.stubs.cyanserver.CyanServerStandIn;
import com.onesignal.OneSignal;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CyanApplicationTest {
    private static final String PARENT = "+4915110000001";
    private static final String PASSWORD = "sommer2024";

    private final CyanServerStandIn m_server = new CyanServerStandIn();
    private final List<Object> m_received = new ArrayList<>();
    /**
     * Runs on the main looper, so messages only arrive while idle() pumps it. Each message adds
     * the UiMsg whose ordinal is what, then its obj if there is one, so an error detail such as a
     * server error code is taken by a separate next() call.
     */
    private final Handler m_recorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            m_received.add(UiMsg.values()[msg.what]);
            if (msg.obj != null) m_received.add(msg.obj);
        }
    };
    private CyanApplication m_app;
    private LoginActivity m_activity;

    @Before
    public void setUp() {
        m_server.start(0);
        CyanConfig config = CyanConfig.Companion.getInstance();
        config.setSetupServerBaseUrl(m_server.getBaseUrl());
        config.setCyanConfigServerBaseUrl(m_server.getBaseUrl());
        config.setCyanFilterServerBaseUrl(m_server.getBaseUrl());
        m_app = (CyanApplication) RuntimeEnvironment.getApplication();
        // setup() takes the activity to resumed, so its views exist and the activities it starts
        // are recorded by its shadow.
        m_activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        m_server.stop();
    }

    @Test
    public void parentLogsInPicksChildAndActivatesDevice() throws Exception {
        assertFalse(m_app.isLoggedIn());
        login(PARENT, PASSWORD);
        // The first dialog after login lists the parent's children; item 1 is checked against the
        // second child's number, while item 0 is the one picked.
        AlertDialog children = (AlertDialog) nextDialog(null);
        assertEquals("+4915120000002", children.getListView().getAdapter().getItem(1));
        children.getListView().performItemClick(null, 0, 0);
        // texts joins the message with the single button label, so this dialog has only an OK
        // button.
        assertEquals("The protection is active on this device. OK", texts(nextDialog(children)));
        assertTrue(m_app.isLoggedIn());
        assertTrue(m_app.isActivated());
        // Activation is expected to tag the push registration with the picked child's channel.
        assertEquals(Collections.singletonMap("channel", "channel-2001"), OneSignal.getTags());
        // The server records the registered app with the child picked at position 0.
        assertEquals("+4915120000001", m_server.getRegisteredApps().get(0).getChild().getMsisdn());
    }

    @Test
    public void parentWithoutSubscriptionIsShownTheBookingPage() throws Exception {
        login("+4915110000003", "herbst2024");
        // Each idle pumps the looper and sleeps 25 ms, giving the login reply up to 200 rounds to
        // finish the activity.
        for (int i = 0; i < 200 && !m_activity.isFinishing(); i++) {
            idle();
        }
        // The login activity starts the booking page itself and finishes, so the started intent is
        // taken from its shadow and reused to build BookingActivity.
        Intent started = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(BookingActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(m_activity.isFinishing());
        // drawn in the app's font
        BookingActivity booking = Robolectric.buildActivity(BookingActivity.class, started).setup().get();
        TextView text = (TextView) ((ViewGroup) booking.findViewById(android.R.id.content)).getChildAt(0);
        // The first view in the content frame must use the typeface loaded from the app's normal
        // font path.
        assertEquals(TypefaceUtils.load(m_app.getAssets(), m_app.getString(R.string.app_font_normal_path)), text.getTypeface());
    }

    @Test
    public void failedLoginsOnActivatedDeviceWarnTheParent() throws Exception {
        // From here on, UI messages go to m_recorder instead of any activity.
        m_app.setUiHandler(m_recorder);
        // Before activation, a wrong password is a plain login failure.
        m_app.login(PARENT, "wrong");
        assertEquals(UiMsg.LOGIN_FAILURE, next());
        activate();
        m_app.login(PARENT, "wrong");
        // Once the device is activated, the same wrong password counts as a child's attempt.
        assertEquals(UiMsg.LOGIN_FAILURE_CHILD_ATTEMPT, next());
        // another parent's account authenticates, yet the device stays its first parent's
        m_app.login("+4915110000002", "winter2024");
        assertEquals(UiMsg.LOGIN_FAILURE_WRONG_ACCOUNT, next());
        // Only two warnings of that kind are expected across the three failed logins.
        assertEquals(2, m_server.getWarnings().stream().filter(w -> w.getKind().equals("sendFailedLoginWarning")).count());
        m_app.login(PARENT, PASSWORD);
        assertEquals(UiMsg.LOGIN_SUCCESS, next());
        // the stored login is used again
        m_app.reLogin();
        assertEquals(UiMsg.LOGIN_SUCCESS, next());
    }

    @Test
    public void failedRequestsAndActivationsAreReported() throws Exception {
        m_app.setUiHandler(m_recorder);
        // Without a login, the subscriber request asks for reauthentication instead of loading.
        m_app.loadSubscribers();
        assertEquals(UiMsg.REAUTHENTICATION_REQUIRED, next());
        m_app.login(PARENT, PASSWORD);
        assertEquals(UiMsg.LOGIN_SUCCESS, next());
        // A null subscriber is expected to post nothing, because the next two messages belong to
        // the unknown-child call.
        m_app.activateFor(null);
        // Gson parses this lenient JSON with unquoted names. The server does not know the child
        // id, so the reply is REQUEST_ERROR followed by the server's error code as a separate
        // object.
        m_app.activateFor(new Gson().fromJson("{id: 2003, msisdn: '+4915120000003'}", InternetSubscriber.class));
        assertEquals(UiMsg.REQUEST_ERROR, next());
        assertEquals("UNKNOWN_CHILD", next());
        m_app.loadSubscribers();
        assertEquals(UiMsg.SUBSCRIBERS_LOADED, next());
        // A base URL under /blocked makes activation fail, and the failure leaves the app logged
        // out, not activated and without push tags.
        CyanConfig.Companion.getInstance().setCyanConfigServerBaseUrl(m_server.getBaseUrl() + "/blocked");
        m_app.activateFor(m_app.getSubscribers().get(0));
        assertEquals(UiMsg.ACTIVATION_FAILURE, next());
        assertFalse(m_app.isLoggedIn());
        assertFalse(m_app.isActivated());
        assertTrue(OneSignal.getTags().isEmpty());
    }

    @Test
    public void unlockRequestDeactivationAndLogout() throws Exception {
        m_app.setUiHandler(m_recorder);
        // activate has already consumed the login, subscriber and activation messages.
        activate();
        m_app.requestUnlock("com.example.game");
        assertEquals(UiMsg.UNLOCK_REQUEST_SENT, next());
        assertEquals("com.example.game", m_server.getUnlockRequests().get(0).getAppId());
        // a reply that isn't JSON
        CyanConfig.Companion.getInstance().setCyanConfigServerBaseUrl(m_server.getBaseUrl() + "/blocked");
        m_app.requestUnlock("com.example.game");
        assertEquals(UiMsg.REQUEST_ERROR, next());
        // A failed request posts two messages: REQUEST_ERROR, here without an object, then
        // UNLOCK_REQUEST_FAILED.
        assertEquals(UiMsg.UNLOCK_REQUEST_FAILED, next());
        // The base URL is restored so that deactivation reaches the server.
        CyanConfig.Companion.getInstance().setCyanConfigServerBaseUrl(m_server.getBaseUrl());
        m_app.deactivateAsync();
        assertEquals(UiMsg.DEACTIVATED, next());
        assertFalse(m_app.isLoggedIn());
        assertFalse(m_app.isActivated());
        assertTrue(OneSignal.getTags().isEmpty());
        // With no stored login, the server answers AUTHENTICATION_FAILED, which arrives as the
        // object between the two failure messages.
        m_app.requestUnlock("com.example.game");
        assertEquals(UiMsg.REQUEST_ERROR, next());
        assertEquals("AUTHENTICATION_FAILED", next());
        assertEquals(UiMsg.UNLOCK_REQUEST_FAILED, next());

        // logout restarts LoginActivity from the current activity with FLAG_ACTIVITY_CLEAR_TOP, so
        // the activities above it are cleared, and finishes the current one.
        m_app.logout();
        Intent started = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void dialogsReportTheChoice() throws Exception {
        List<Object> choices = new ArrayList<>();
        // For the two-button message dialog the listener receives a Boolean: true for the positive
        // button and false for the negative one.
        m_app.showMessageDialog(R.string.msg_activated, true, choices::add);
        AlertDialog message = (AlertDialog) nextDialog(null);
        assertEquals("The protection is active on this device. Cancel OK", texts(message));
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        m_app.showMessageDialog(R.string.msg_activated, true, choices::add);
        // Passing the previous dialog makes nextDialog wait for a new one instead of returning the
        // one just closed.
        AlertDialog cancelled = (AlertDialog) nextDialog(message);
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The options dialog reports an Integer: the clicked position, or -1 when cancelled.
        m_app.showOptionsDialog("", new String[]{"a", "b"}, true, choices::add);
        AlertDialog options = (AlertDialog) nextDialog(cancelled);
        options.getListView().performItemClick(null, 1, 1);
        options.cancel();
        idle();
        assertEquals(List.of(true, false, 1, -1), choices);

        m_app.showVideoDialog(Uri.parse("file:///intro.mp4"), null);
        AlertDialog video = (AlertDialog) nextDialog(options);
        // The neutral button is the replay control: hidden while the video plays, shown on
        // completion and hidden again when pressed.
        View replay = video.getButton(AlertDialog.BUTTON_NEUTRAL);
        ShadowVideoView player = shadowOf(find(video.getWindow().getDecorView(), VideoView.class));
        assertEquals(View.INVISIBLE, replay.getVisibility());
        // Completion is simulated by calling the listener the dialog registered on its VideoView,
        // with a null player.
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, replay.getVisibility());
        replay.performClick();
        assertEquals(View.INVISIBLE, replay.getVisibility());
        // Replay restarts the video in the same dialog, which stays showing.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertTrue(video.isShowing());
    }

    @Test
    public void externalUrlsIdsAndAuthHeaders() {
        // An empty URL starts nothing; only the second call leads to a VIEW intent, as the null
        // from the next poll shows.
        m_app.browseExternalUrl("");
        m_app.browseExternalUrl("https://example.org/book");
        Intent view = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/book", view.getDataString());
        assertNull(shadowOf(m_activity).getNextStartedActivity());

        // The id is stable across calls.
        assertEquals(m_app.getUniqueId(), m_app.getUniqueId());

        // With no stored token, the default headers are returned.
        assertEquals(VendorProviderIntegration.getDefaultAuthHeaders(), m_app.getAuthHeaders());
        m_app.saveAuthHeaders(Collections.singletonMap("X-CYAN-AUTHENTICATION-TOKEN", "t1"));
        assertEquals(Collections.singletonMap("X-CYAN-AUTHENTICATION-TOKEN", "t1"), m_app.getAuthHeaders());
        // Writes text that isn't JSON under the token key in the same store the headers were saved
        // to; reading the headers must then fall back to the defaults instead of throwing.
        new SecurePreferences(m_app, "prefs", "YOUR_PREFS_SECRET_KEY", true)
                .put(CyanApplication.PREFS_API_TOKEN, "{not json");
        assertEquals(VendorProviderIntegration.getDefaultAuthHeaders(), m_app.getAuthHeaders());
    }

    @Test
    @Config(application = CodeRecordingApplication.class)
    public void openedPushHandsItsCodeOn() throws Exception {
        // Only a notification with a code reaches processNotificationCode; the empty payload and
        // the null one are dropped.
        OneSignal.openNotification(new JSONObject().put("code", "UNLOCK_GRANTED").put("appId", "x"));
        OneSignal.openNotification(new JSONObject());
        OneSignal.openNotification(null);
        assertEquals(List.of("UNLOCK_GRANTED"), ((CodeRecordingApplication) RuntimeEnvironment.getApplication()).m_codes);
    }

    /**
     * Records each code instead of acting on it; the extras are ignored.
     */
    public static class CodeRecordingApplication extends CyanApplication {
        final List<String> m_codes = new ArrayList<>();

        @Override
        protected void processNotificationCode(String code, JSONObject extras) {
            m_codes.add(code);
        }
    }

    /**
     * Types into the login form and presses the button, going through LoginActivity as a user
     * would.
     */
    private void login(String user, String password) {
        ((EditText) m_activity.findViewById(R.id.login_user)).setText(user);
        ((EditText) m_activity.findViewById(R.id.login_password)).setText(password);
        m_activity.findViewById(R.id.login_button).performClick();
    }

    /** Logs the parent in and activates the device for its first child, through the recorder. */
    private void activate() throws InterruptedException {
        m_app.login(PARENT, PASSWORD);
        assertEquals(UiMsg.LOGIN_SUCCESS, next());
        m_app.loadSubscribers();
        assertEquals(UiMsg.SUBSCRIBERS_LOADED, next());
        m_app.activateFor(m_app.getSubscribers().get(0));
        assertEquals(UiMsg.ACTIVATED, next());
    }

    /**
     * Pumps the looper up to 200 times, about 5 s of sleeps, until the recorder holds something.
     * If nothing arrives, remove(0) throws IndexOutOfBoundsException and fails the test.
     */
    private Object next() throws InterruptedException {
        for (int i = 0; i < 200 && m_received.isEmpty(); i++) {
            idle();
        }
        return m_received.remove(0);
    }

    /**
     * Returns after at most 200 idles even if no new dialog showed, in which case the caller gets
     * the previous dialog or null.
     */
    private static Dialog nextDialog(Dialog previous) throws InterruptedException {
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == previous; i++) {
            idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The sleep gives background threads time to post to the main looper before the next idle
     * drains it.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
    }

    /**
     * Texts are joined in view-tree order, so a message dialog reads as the message followed by
     * its button labels, for example Cancel then OK.
     */
    private static String texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return String.join(" ", texts);
    }

    /**
     * ListViews are descended into like any ViewGroup, so the texts of shown list rows would be
     * collected too.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Searches depth-first, root included, and returns the first view of the given type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
