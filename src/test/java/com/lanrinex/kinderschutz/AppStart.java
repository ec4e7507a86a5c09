/*
 * Drives the real login flow under Robolectric and reports what happens without asserting
 * anything. The whole output of a run is the lines printed with the app:, person: and dialog:
 * prefixes. nextDialog is the only wait: it pumps the main looper until a new dialog shows, so
 * each step proceeds only once the app's background work has surfaced as a dialog.
 */
package com.lanrinex.kinderschutz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarilia.mavapi.update.MavapiUpdateServer;
import com.lanrinex.kinderschutz.activity.frontend.LoginActivity;
import com.mirito.antivirus4android.PatternUpdater;
import com.mirito.antivirus4android.api.AntiVirusService;
import com.mirito.cyansmartprotection.config.CyanConfig;
import com.mirito.stubs.cyanserver.CyanServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import timber.log.Timber;

/**
 * Starts the app as a person would, under Robolectric, against the Cyan server stand-in:
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * The host part starts the stand-ins on 127.0.0.1 and gives their addresses to CyanConfig and to
 * PatternUpdater's update server setting; the person
 * part types a parent's login, presses Login and picks the first child. The app's log and UI
 * messages and the dialogs' texts are printed as they come.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        CyanServerStandIn server = new CyanServerStandIn();
        server.start(0);
        CyanConfig config = CyanConfig.Companion.getInstance();
        config.setSetupServerBaseUrl(server.getBaseUrl());
        config.setCyanConfigServerBaseUrl(server.getBaseUrl());
        config.setCyanFilterServerBaseUrl(server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // The update server serves a modules folder in the app cache, and its address is stored
        // under the pattern updater's server key so the antivirus part fetches from it.
        MavapiUpdateServer updates = new MavapiUpdateServer(new File(app.getCacheDir(), "modules"), 0);
        app.getSharedPreferences(AntiVirusService.Companion.getPREFS_AV(), 0).edit()
                .putString(PatternUpdater.KEY_UPDATE_SERVERS, updates.getAddress()).commit();
        // Only the message is printed; priority, tag and throwable are dropped.
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                System.out.println("app: " + message);
            }
        });

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_user)).setText("+4915110000001");
        ((EditText) activity.findViewById(R.id.login_password)).setText("sommer2024");
        System.out.println("person: Login as +4915110000001");
        activity.findViewById(R.id.login_button).performClick();

        // The first dialog after pressing Login is expected to be an AlertDialog listing children,
        // and the cast fails if the app shows anything else first.
        ListView children = ((AlertDialog) nextDialog(null)).getListView();
        System.out.println("person: picks " + children.getAdapter().getItem(0));
        // Clicking position 0 with a null view is enough for the list's item listener, and the
        // next dialog awaited is whatever follows the child list.
        children.performItemClick(null, 0, 0);
        nextDialog(ShadowDialog.getLatestDialog());
        server.stop();
        updates.stop();
    }

    /** Runs the app until a dialog other than the given one shows, and prints its texts. */
    private static Dialog nextDialog(Dialog previous) throws InterruptedException {
        // Runs up to 300 rounds of idling the main looper and sleeping 50 ms so background threads
        // can post their results, and ends early once the latest dialog differs from previous.
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == previous; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // If no new dialog appeared, the same one is printed again; if none ever showed, this is
        // null and getWindow throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder("dialog:");
        appendTexts(dialog.getWindow().getDecorView(), text);
        // Each adapter item is appended in brackets after the view texts.
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            ListView list = ((AlertDialog) dialog).getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                text.append(" [").append(list.getAdapter().getItem(i)).append(']');
            }
        }
        System.out.println(text);
        return dialog;
    }

    private static void appendTexts(View view, StringBuilder text) {
        // Only visible, non-empty TextViews are printed, and since buttons are TextViews their
        // labels appear too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            text.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
