/*
 * Holds the app-wide state of a parental-control client. At startup it sets up fonts, encrypted
 * preferences, a single background thread, the control unit and push notifications. Login,
 * subscriber loading, activation, unlock requests and deactivation then run on that one thread.
 * Each background task reports its outcome by posting a UiMsg to the handler given to
 * setUiHandler, so a screen must register a handler and set itself with setCurrentActivity before
 * calling in. The credentials kept by a successful login are written to preferences only after
 * activation succeeds.
 */
package com.lanrinex.kinderschutz;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.mirito.cyansmartprotection.api.internal.RequestUnlockForChildResult;
import com.mirito.cyansmartprotection.api.result.GetProtectionCandidatesResult;
import com.mirito.cyansmartprotection.api.result.InternetSubscriber;
import com.mirito.cyansmartprotection.api.result.RegisterSecurityAppResult;
import com.mirito.cyansmartprotection.api.result.Result;
import com.mirito.cyansmartprotection.config.CyanConfig;
import com.mirito.cyansmartprotection.shared.ControlUnit;
import com.lanrinex.kinderschutz.activity.frontend.BookingActivity;
import com.lanrinex.kinderschutz.activity.frontend.LoginActivity;
import com.lanrinex.kinderschutz.util.Consumer;
import com.lanrinex.kinderschutz.util.SecurePreferences;
import com.lanrinex.kinderschutz.util.UiMsg;
import com.lanrinex.kinderschutz.util.VendorProviderIntegration;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CyanApplication extends Application implements OneSignal.NotificationOpenedHandler {
    private static final String LOG_TAG = CyanApplication.class.getSimpleName();
    public static final String ERROR_CODE_AUTHENTICATION_REQUIRED = "RE_AUTHENTICATION_REQUIRED";
    public static final String PREFS_LOGGED_IN_MSISDN = "PREFS_LOGGED_IN_MSISDN";
    public static final String PREFS_LOGGED_IN_PASSWORD = "PREFS_LOGGED_IN_PASSWORD";
    public static final String PREFS_API_TOKEN = "PREFS_API_TOKEN";
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static final String PUSH_TAG = "channel";

    /**
     * Static copy of the application context, set in onCreate, so getAppContext returns null until
     * the application has been created.
     */
    private static Context s_context;

    private SecurePreferences m_prefs;

    private ExecutorService m_backgroundService;
    private Handler m_uiHandler;
    private List<InternetSubscriber> m_subscribers;
    /**
     * Activity that dialogs and navigation attach to; while it is null or finishing, the dialog
     * helpers do nothing.
     */
    private Activity m_currentActivity;
    private ControlUnit m_controlUnit;
    /**
     * Credentials from the last successful doLogin, kept only in memory until activateFor writes
     * them to preferences.
     */
    private String m_loggedInUser;
    private String m_loggedInPassword;
    /**
     * Subscriber picked in the UI; activateFor clears it as soon as it has queued its work.
     */
    private InternetSubscriber m_selectedChild;
    private LayoutInflater m_inflater;

    public static Context getAppContext() {
        return s_context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_context = getApplicationContext();
        initFonts();

        // Preferences are created before any other service, so every later call in this class can
        // read stored credentials.
        m_prefs = new SecurePreferences(getApplicationContext(), "prefs", "YOUR_PREFS_SECRET_KEY", true);
        // A single-thread executor runs tasks one at a time in submit order, so a login queued
        // before activateFor finishes first and has set the in-memory credentials that activateFor
        // saves.
        m_backgroundService = Executors.newSingleThreadExecutor();
        // The provider integration is set on the config before the control unit instance is
        // obtained on the next line.
        CyanConfig.Companion.getInstance().setProviderIntegration(new VendorProviderIntegration());
        m_controlUnit = ControlUnit.Companion.getInstance(getApplicationContext(), null);

        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.NONE, OneSignal.LOG_LEVEL.NONE);
        // Registers this object as the handler for opened notifications, so taps on a push arrive
        // in notificationOpened.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(this)
                .init();
        // Shows pushes as system notifications even while the app is in the foreground.
        OneSignal.setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
    }

    private boolean hasCurrentActivity() {
        // A finishing activity counts as absent, so no dialog is ever built on an activity that is
        // closing.
        return (m_currentActivity != null) && !m_currentActivity.isFinishing();
    }

    private void initFonts() {
        // Installs a ViewPump interceptor so inflated text views get the font at
        // app_font_normal_path by default, unless the fontPath attribute gives another one.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(getString(R.string.app_font_normal_path))
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }

    /**
     * Queues doLogin on the background thread and returns at once; the caller learns the outcome
     * only from the UiMsg sent to the handler.
     */
    public void login(final CharSequence username, final CharSequence password) {
        m_backgroundService.submit(new Runnable() {
            @Override
            public void run() {
                doLogin(username, password);
            }
        });
    }

    public void reLogin() {
        Timber.d("auto-authenticating with stored user/password");
        // Uses the number and password that activateFor stored; unlike doReLogin it returns at
        // once and reports only through the handler.
        login(m_prefs.getString(PREFS_LOGGED_IN_MSISDN), m_prefs.getString(PREFS_LOGGED_IN_PASSWORD));
    }

    /**
     * Runs the stored-credential login on the calling thread, blocking until authenticate returns,
     * and gives back the authentication result directly.
     */
    public boolean doReLogin() {
        Timber.d("auto-authenticating with stored user/password");
        return doLogin(m_prefs.getString(PREFS_LOGGED_IN_MSISDN), m_prefs.getString(PREFS_LOGGED_IN_PASSWORD));
    }

    private boolean doLogin(CharSequence username, CharSequence password) {
        boolean success = m_controlUnit.authenticate(VendorProviderIntegration.PRODUCT_CODE, username.toString(), password.toString()).isOk();
        // Branches are checked in order. A failed login on an activated device is treated as a
        // child's attempt and sends a warning; a plain failure only reports. A success on an
        // activated device with a number other than the stored one also warns. Only the last case
        // keeps the credentials. Example: the device is activated for A and B logs in with the
        // right password, so success is true, the third branch sends LOGIN_FAILURE_WRONG_ACCOUNT,
        // nothing is kept and true is returned.
        if (!success && isActivated()) {
            Timber.w("Failed login for active app, send warning...");
            m_controlUnit.sendFailedLoginWarning();
            sendMessage(UiMsg.LOGIN_FAILURE_CHILD_ATTEMPT);
        } else if (!success) {
            Timber.w("Failed login");
            sendMessage(UiMsg.LOGIN_FAILURE);
        }
        // not the same account used by parent
        else if (isActivated()
                && m_prefs.containsKey(PREFS_LOGGED_IN_MSISDN)
                && !username.equals(m_prefs.getString(PREFS_LOGGED_IN_MSISDN))) {
            Timber.w("Failed login with wrong account");
            m_controlUnit.sendFailedLoginWarning();
            sendMessage(UiMsg.LOGIN_FAILURE_WRONG_ACCOUNT);
        } else {
            Timber.d("Login successful");
            // These fields are what activateFor later persists, so they must be set before
            // activation runs.
            m_loggedInUser = username.toString();
            m_loggedInPassword = password.toString();
            sendMessage(UiMsg.LOGIN_SUCCESS);
        }
        return success;
    }

    public void logout() {
        // Clearing the credentials first makes isLoggedIn false before LoginActivity opens. With
        // false, navigateTo clears the task above the target and finishes the current activity.
        removeStoredLogin();
        navigateTo(LoginActivity.class, false);
    }

    public boolean isLoggedIn() {
        // In this class the number is stored only by activateFor, so this means a completed
        // activation, not just a successful doLogin.
        return m_prefs.containsKey(PREFS_LOGGED_IN_MSISDN);
    }

    public void loadSubscribers() {
        m_backgroundService.submit(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread. On success the list replaces m_subscribers, and
                // SUBSCRIBERS_LOADED tells the UI to read it through getSubscribers.
                GetProtectionCandidatesResult result = m_controlUnit.getProtectionCandidates();
                Timber.d("Loaded subscribers with result: " + result.toString());
                if (checkResult(result)) {
                    m_subscribers = result.getSubscribers();
                    sendMessage(UiMsg.SUBSCRIBERS_LOADED);
                }
            }
        });
    }

    /**
     * Maps a failed result to exactly one UiMsg in priority order: re-authentication, missing
     * product subscription, then a generic error. It returns true only when none of these applies.
     */
    private boolean checkResult(Result result) {
        if (result.isReauthenticationRequired()) {
            sendMessage(UiMsg.REAUTHENTICATION_REQUIRED);
            return false;
        }
        if (result.isAuthenticatedUserNotSubscribedForProduct()) {
            sendMessage(UiMsg.PRODUCT_NOT_SUBSCRIBED);
            return false;
        }
        if (!result.isOk()) {
            Message message = sendMessage(UiMsg.REQUEST_ERROR);
            // Attaches the description code as the message's obj so the UI can show the reason.
            message.obj = result.getDescriptionCode();
            return false;
        }
        return true;
    }

    /**
     * Same checks for provider-integration results, which have no product-subscription case.
     */
    private boolean checkResult(com.mirito.providerintegrationapi.api.Result result) {
        if (result.isReauthenticationRequired()) {
            sendMessage(UiMsg.REAUTHENTICATION_REQUIRED);
            return false;
        }
        if (!result.isOk()) {
            Message message = sendMessage(UiMsg.REQUEST_ERROR);
            message.obj = result.getDescriptionCode();
            return false;
        }
        return true;
    }

    public void activateFor(InternetSubscriber item) {
        // A null item returns early, so the selected child is not cleared in that case.
        if (item == null) return;
        m_backgroundService.submit(new Runnable() {
            @Override
            public void run() {
                Timber.d("Register app for " + item.getMsisdn());
                // Registration must succeed first, because its token and encryption key are the
                // inputs to activateApp.
                RegisterSecurityAppResult result = m_controlUnit.registerSecurityApp(item.getId(), item.getMsisdn());
                Timber.d("App registered with result " + result.toString());
                if (checkResult(result)) {
                    Timber.d("Activate app for " + item.getMsisdn());
                    if (!m_controlUnit.activateApp(result.getAppUserToken(), result.getAppEncryptionKey())) {
                        Timber.d("Cannot activate");
                        sendMessage(UiMsg.ACTIVATION_FAILURE);
                    } else {
                        // Only after activation succeeds is the push channel tagged and the
                        // credentials from the last successful login persisted, which makes
                        // isLoggedIn true.
                        subscribePush(item);
                        m_prefs.put(PREFS_LOGGED_IN_MSISDN, m_loggedInUser);
                        m_prefs.put(PREFS_LOGGED_IN_PASSWORD, m_loggedInPassword);
                        Timber.d("Successfully activated");
                        sendMessage(UiMsg.ACTIVATED);
                    }
                }
            }
        });
        // Runs on the calling thread right after queuing, so the selection is cleared before the
        // task completes; the task uses its captured item instead.
        setSelectedChild(null);
    }

    public void requestUnlock(final String appId) {
        m_backgroundService.submit(new Runnable() {
            @Override
            public void run() {
                RequestUnlockForChildResult result = m_controlUnit.requestUnlockForChild(appId);
                if (checkResult(result)) {
                    Timber.d("unlock request sent successful.");
                    sendMessage(UiMsg.UNLOCK_REQUEST_SENT);
                } else {
                    Timber.d("unlock request failed: " + result.getDescription());
                    sendMessage(UiMsg.UNLOCK_REQUEST_FAILED);
                }
            }
        });
    }

    public void deactivateAsync() {
        m_backgroundService.submit(new Runnable() {
            @Override
            public void run() {
                // Same steps as deactivateSync, moved onto the background queue behind any pending
                // tasks.
                deactivateSync();
            }
        });
    }

    public void deactivateSync() {
        // Tears down in order: device admin, control unit, push tag, then stored credentials. It
        // reports DEACTIVATED on the caller's thread.
        deactivateDeviceAdmin();
        m_controlUnit.deactivateApp();
        unsubscribePush();
        removeStoredLogin();
        Timber.d("Successfully deactivated parental control.");
        sendMessage(UiMsg.DEACTIVATED);
    }

    public static boolean isMissingDeviceAdmin() {
        return false;
    }

    public void deactivateDeviceAdmin() {
    }

    private void removeStoredLogin() {
        // Only the credentials are removed; the unique id and the auth headers stay stored.
        m_prefs.removeValue(PREFS_LOGGED_IN_MSISDN);
        m_prefs.removeValue(PREFS_LOGGED_IN_PASSWORD);
    }

    private void subscribePush(final InternetSubscriber item) {
        Timber.i("Subscribe to push tag: " + item.getPushChannelId());
        // Every channel goes under the single key channel, so a later sendTag replaces the
        // previous channel and deleteTag removes it.
        OneSignal.sendTag(PUSH_TAG, item.getPushChannelId());
    }

    private void unsubscribePush() {
        OneSignal.deleteTag(PUSH_TAG);
    }

    public void showMessageDialog(int messageId, @Nullable final Consumer<Boolean> action) {
        // With the one-button form, the action only ever receives true.
        showMessageDialog(messageId, false, action);
    }

    public void showMessageDialog(int messageId, boolean showNegative, @Nullable final Consumer<Boolean> action) {
        showMessageDialog(getString(messageId), showNegative, action);
    }

    public void showMessageDialog(String message, boolean showNegative, @Nullable final Consumer<Boolean> action) {
        // Does nothing without a live activity. The action gets true for OK and false for Cancel,
        // but nothing when the dialog is cancelled by back or an outside touch, because no cancel
        // listener is set.
        if (hasCurrentActivity()) {
            // Local class so both buttons share the dismiss-then-callback logic and differ only in
            // the Boolean they pass.
            class listener implements DialogInterface.OnClickListener {
                private final Boolean m_positive;

                listener(boolean positive) {
                    m_positive = positive;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    if (action != null) {
                        action.consume(m_positive);
                    }
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(m_currentActivity)
                    .setView(getDialogTextView(message))
                    .setPositiveButton(R.string.ok, new listener(true));
            if (showNegative) {
                builder.setNegativeButton(R.string.cancel, new listener(false));
            }
            builder.setCancelable(true).show();
        }
    }

    public void showOptionsDialog(String title, String[] items, boolean cancelable, @Nullable final Consumer<Integer> action) {
        // The action gets the tapped index, or -1 when the dialog is cancelled. An empty title
        // skips setTitle, and an empty items array shows no list.
        if (hasCurrentActivity()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(m_currentActivity);
            if (title.length() > 0) {
                builder.setTitle(title);
            }
            List<String> list = new ArrayList<>(Arrays.asList(items));
            builder.setCancelable(cancelable);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (action != null) {
                        action.consume(-1);
                    }
                }
            });
            // Copying through the list yields a String array, which serves as the CharSequence
            // items.
            final CharSequence[] charSequenceItems = list.toArray(new String[list.size()]);
            if (charSequenceItems.length > 0) {
                builder.setItems(charSequenceItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (action != null) {
                            action.consume(i);
                        }
                    }
                });
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public void showVideoDialog(Uri uri, @Nullable final Consumer<Boolean> action) {
        // The video starts once it is prepared. Replay stays hidden until playback completes, then
        // restarts the video and hides itself again.
        if (hasCurrentActivity()) {
            VideoView videoView = getDialogVideoView(uri);
            class listener implements DialogInterface.OnClickListener {
                private final Boolean m_positive;

                listener(boolean positive) {
                    m_positive = positive;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    if (action != null) {
                        action.consume(m_positive);
                    }
                }
            }
            final AlertDialog dialog = new AlertDialog.Builder(m_currentActivity)
                    .setView(videoView)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new listener(true))
                    .setNeutralButton(R.string.replay, null)
                    .show();
            // getButton returns the buttons only after show(). The builder gave the neutral button
            // a null listener; setting the button's own listener here replaces the builder's
            // handler, so pressing Replay does not dismiss the dialog.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
                    videoView.start();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public TextView getDialogTextView(String message) {
        TextView textView = (TextView) getLayoutInflater().inflate(R.layout.message_dialog_text, null);
        textView.setText(message);
        return textView;
    }

    public VideoView getDialogVideoView(Uri uri) {
        // Inflated through the ViewPump-wrapped inflater, with no parent, because the dialog
        // supplies its own container.
        VideoView videoView = (VideoView) getLayoutInflater().inflate(R.layout.message_dialog_video, null);
        videoView.setVideoURI(uri);
        // Puts the video surface above the dialog window so the picture is not hidden behind it.
        videoView.setZOrderOnTop(true);
        // Starts playback as soon as the media is ready, so the video plays without any user
        // input.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        return videoView;
    }

    public LayoutInflater getLayoutInflater() {
        // Created once, on first use, from a ViewPump-wrapped application context so dialog views
        // get the default font.
        if (m_inflater == null) {
            m_inflater = LayoutInflater.from(ViewPumpContextWrapper.wrap(getApplicationContext()));
        }
        return m_inflater;
    }

    public boolean isActivated() {
        return m_controlUnit.isAppActivated();
    }

    public void setUiHandler(Handler listener) {
        m_uiHandler = listener;
    }

    public void setCurrentActivity(Activity activity) {
        m_currentActivity = activity;
    }

    public List<InternetSubscriber> getSubscribers() {
        return m_subscribers;
    }

    protected Message sendMessage(UiMsg messageCode) {
        // Returns the Message from UiMsg.send so callers such as checkResult can attach an obj.
        return messageCode.send(m_uiHandler);
    }

    public void navigateTo(Class<? extends Activity> activityClass, boolean finishCurrent) {
        navigateTo(activityClass, finishCurrent, null);
    }

    /**
     * With a current activity and finishCurrent false, the target starts with CLEAR_TOP and the
     * current activity is finished; with true, it starts on top and the current one stays. With no
     * activity, it starts from the application context, which requires NEW_TASK.
     */
    public void navigateTo(Class<? extends Activity> activityClass, boolean finishCurrent, Bundle extras) {
        Intent intent = new Intent(getApplicationContext(), activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (m_currentActivity != null) {
            if (!finishCurrent) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            m_currentActivity.startActivity(intent);
            if (!finishCurrent) m_currentActivity.finish();
        } else {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void showBookingPage() {
        navigateTo(BookingActivity.class, false);
    }

    public void browseExternalUrl(String url) {
        // Null or empty URLs are ignored, and so is any call made without a current activity.
        if (url == null || url.length() == 0) return;

        if (m_currentActivity != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            m_currentActivity.startActivity(intent);
        }
    }

    public InternetSubscriber getSelectedChild() {
        return m_selectedChild;
    }

    public void setSelectedChild(InternetSubscriber child) {
        m_selectedChild = child;
    }

    /**
     * Synchronized so two first-time callers cannot create and store different ids; once stored,
     * the same UUID comes back on every later call.
     */
    public synchronized String getUniqueId() {
        String id = m_prefs.getString(PREF_UNIQUE_ID);
        if (id == null) {
            id = UUID.randomUUID().toString();
            m_prefs.put(PREF_UNIQUE_ID, id);
        }
        return id;
    }

    public void saveAuthHeaders(Map<String, String> headers) {
        Gson gson = new Gson();
        // Stores all headers as one JSON object string, which getAuthHeaders parses back.
        m_prefs.put(PREFS_API_TOKEN, gson.toJson(headers));
    }

    /**
     * Blank or unparseable stored JSON falls back to the vendor's default headers. Example: a
     * stored {"k":"v"} comes back as a one-entry map from k to v.
     */
    public Map<String, String> getAuthHeaders() {
        String json = m_prefs.getString(PREFS_API_TOKEN);
        if (!StringUtils.isBlank(json)) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<Map<String, String>>() {
                }.getType();
                return gson.fromJson(json, type);
            } catch (JsonSyntaxException e) {
                // invalid stored value, fall back to the default headers
            }
        }
        return VendorProviderIntegration.getDefaultAuthHeaders();
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        try {
            OSNotification notification = result.notification;
            JSONObject data = notification.payload.additionalData;
            if (data == null) {
                // notifications without data are ignored
                return;
            }
            String code = data.getString("code");
            // Passes the full additional data along with the code so the handler can read further
            // fields.
            processNotificationCode(code, notification.payload.additionalData);
        } catch (JSONException e) {
            // notifications without a code are ignored
        }
    }

    // to be overridden
    protected void processNotificationCode(String code, JSONObject extras) throws JSONException {
    }
}
