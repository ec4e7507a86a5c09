/*
 * Drives the login screen from messages sent by the application object. The button passes the user
 * name and password to the application. On resume the activity registers itself and its
 * main-thread handler, and each UiMsg then arrives in onUiMsg. A successful login leads to loading
 * subscribers, the loaded list is offered as a choice of numbers, and the choice is passed on for
 * activation. A missing booking opens the booking page, and every other code becomes a message
 * dialog.
 */
package com.lanrinex.kinderschutz.activity.frontend;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.lanrinex.kinderschutz.CyanApplication;
import com.lanrinex.kinderschutz.R;
import com.lanrinex.kinderschutz.util.UiMsg;
import com.mirito.cyansmartprotection.api.result.InternetSubscriber;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

import timber.log.Timber;

/**
 * The launcher screen: a parent logs in here and picks the child whose device this is. As the
 * current activity and UI handler it carries the flow from login to activation.
 */
public class LoginActivity extends AppCompatActivity {
    private CyanApplication m_app;

    /**
     * Bound to the main looper, so onUiMsg runs on the UI thread whichever thread sent the
     * message.
     */
    private final Handler m_uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.what holds a UiMsg ordinal as set by UiMsg.send; a value outside the enum's
            // range throws here.
            onUiMsg(UiMsg.values()[msg.what], msg.obj);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        m_app = (CyanApplication) getApplication();
        final EditText user = findViewById(R.id.login_user);
        final EditText password = findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(
                view -> m_app.login(user.getText().toString(), password.getText().toString()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume rather than onCreate, so the application targets this activity
        // again each time it returns to the front.
        m_app.setCurrentActivity(this);
        m_app.setUiHandler(m_uiHandler);
    }

    private void onUiMsg(UiMsg code, Object data) {
        Timber.d("UI message " + code);
        switch (code) {
            case LOGIN_SUCCESS:
                m_app.loadSubscribers();
                break;
            case SUBSCRIBERS_LOADED:
                final List<InternetSubscriber> children = m_app.getSubscribers();
                // The dialog lists the children by their getMsisdn values in list order, so the
                // chosen index maps straight back into children.
                String[] numbers = new String[children.size()];
                for (int i = 0; i < numbers.length; i++) {
                    numbers[i] = children.get(i).getMsisdn();
                }
                m_app.showOptionsDialog(getString(R.string.choose_child), numbers, true, index -> {
                    // Cancel selects no child, which activateFor ignores.
                    m_app.setSelectedChild(index >= 0 ? children.get(index) : null);
                    m_app.activateFor(m_app.getSelectedChild());
                });
                break;
            case PRODUCT_NOT_SUBSCRIBED:
                m_app.showBookingPage();
                break;
            default:
                // Each remaining code takes its text from messageId, and data fills any format
                // argument in that string.
                m_app.showMessageDialog(getString(messageId(code), data), false, null);
        }
    }

    private static int messageId(UiMsg code) {
        switch (code) {
            case LOGIN_FAILURE:
                return R.string.msg_login_failure;
            case LOGIN_FAILURE_CHILD_ATTEMPT:
                return R.string.msg_login_failure_child_attempt;
            case LOGIN_FAILURE_WRONG_ACCOUNT:
                return R.string.msg_login_failure_wrong_account;
            case REAUTHENTICATION_REQUIRED:
                return R.string.msg_reauthentication_required;
            case REQUEST_ERROR:
                return R.string.msg_request_error;
            case ACTIVATED:
                return R.string.msg_activated;
            case ACTIVATION_FAILURE:
                return R.string.msg_activation_failure;
            case UNLOCK_REQUEST_SENT:
                return R.string.msg_unlock_request_sent;
            case UNLOCK_REQUEST_FAILED:
                return R.string.msg_unlock_request_failed;
            default:
                // Every code without its own case falls back to the deactivated text. That
                // includes DEACTIVATED and the three codes onUiMsg handles itself, although those
                // never reach here.
                return R.string.msg_deactivated;
        }
    }
}
