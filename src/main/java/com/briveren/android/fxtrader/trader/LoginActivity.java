/*
 * Runs the login screen of the trading client: it restores the saved login id, server and language
 * from the "FxClientApp" preferences, checks the typed input and asks the app's SocketClient to
 * connect. The app delivers results to a Handler that is registered only between onResume and
 * onPause; that handler either saves the credentials and opens MainActivity, or shows an error
 * dialog, re-enables the inputs and lowers attemptsLeft. When authCodeRequired is set, the login
 * button switches between requesting a code and submitting it, and CountdownThread shows the
 * seconds left. onCreateDialog builds dialogs 0 to 3, and onDestroy shuts the app client down and
 * removes the saved password unless login succeeded.
 */
package com.briveren.android.fxtrader.trader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.briveren.android.fxtrader.common.data.CipherCodec;
import com.briveren.android.fxtrader.common.data.CommonUtils;
import com.briveren.android.fxtrader.common.message.PropertyStore;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Login activity
 */
public class LoginActivity extends Activity {
    /**
     * Created in onCreateDialog for dialog id 0 and shown while a connect is in progress.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced with a new builder every time dialog 1 or 2 is created, so no settings carry over
     * from an earlier error.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Receives the connection results; registered with clientApp in onResume, unregistered in
     * onPause and set to null in onDestroy.
     */
    private Handler handler;

    private EditText loginIdInput = null;
    private EditText passwordInput = null;
    private EditText authCodeInput = null;
    private TextView authTimerView = null;
    private Spinner serverSpinner = null;
    private Button loginButton = null;
    private Button cancelButton = null;
    private Button briverenButton = null;
    private TextView forgotPasswordView = null;
    private TextView registerView = null;
    private Dialog pendingDialog = null;
    /**
     * Set when dialog 3 is built and set back to null by dismissChangePasswordDialog, so later
     * dismiss calls do nothing.
     */
    private Dialog changePasswordDialog = null;

    private SharedPreferences prefs;
    /**
     * The application object cast in onCreate; loginClient is the client it returns, and the login
     * button checks it for null before connecting.
     */
    FxClientApp clientApp = null;
    SocketClient loginClient = null;
    /**
     * Lowered by one on every failed attempt and set back to 3 when a result reaches the end of
     * the handler; once it is 0 or less, pressing OK on error dialog 1 closes the activity.
     */
    private int attemptsLeft = 3;
    /**
     * Set only by openMainScreen; onDestroy reads it to decide whether to keep the session and the
     * saved password.
     */
    private boolean loggedIn = false;

    /**
     * versionName and dataDir come from PackageInfo in onCreate and are passed to connect; they
     * stay empty strings if the lookup fails.
     */
    private String versionName = "";
    private String dataDir = "";
    /**
     * Position of the server spinner, stored as "ServerSetting"; 0 selects the first
     * forgot-password host and any other value selects the second.
     */
    private int serverIndex = 0;

    /**
     * Formats the querytime parameter. Locale.ENGLISH keeps the digits and separators the same
     * whatever the device language is.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH
    );

    private LinearLayout authCodeLayout = null;
    /**
     * When true, the button label and the validation rules change; loginReady false then means the
     * next press requests a code instead of logging in.
     */
    private boolean authCodeRequired = false;
    private int lastAuthStatus = -1;
    private boolean loginReady = true;
    /**
     * The running CountdownThread, or null; stop it only through cancelAuthCountdown.
     */
    private CountdownThread countdown = null;

    /**
     * Uses the msg_617 string as the title of the alert.
     */
    private void showAlert(String msg) {
        showTitledAlert(msg, getString(R.string.msg_617));
    }

    /**
     * Builds a new dialog on every call; its only button dismisses it.
     */
    private void showTitledAlert(String msg, String title) {
        AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).create();
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setButton(
                getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        dialog.show();
    }

    /**
     * Checks the change request against the password saved under "Password". The checks run in
     * order and the first one that fails picks the message. For example, with a saved password
     * "abc", old "abc" and new "abc", the repeat check fails and msg_406 is shown. On success it
     * sends a PropertyStore holding opwd and npwd, closes the dialog and opens the main screen.
     */
    private void changePassword(String oldPW, String newPW, String confirmPW) {
        String msg = "";
        String passwd = prefs.getString("Password", "");

        // A do/while(false) block that each failed check can break out of to reach showAlert; only
        // the success path returns early.
        do {
            if (passwd == null || passwd.length() <= 0) {
                msg = getResources().getString(R.string.msg_403);
                break;
            }

            if (newPW == null || newPW.length() <= 0) {
                msg = getResources().getString(R.string.msg_402);
                break;
            }

            if (!passwd.equals(oldPW)) {
                msg = getResources().getString(R.string.msg_403);
                break;
            }

            if (passwd.equals(newPW)) {
                msg = getResources().getString(R.string.msg_406);
                break;
            }

            // confirmPW comes from a text field's getText().toString(), so it is not null here.
            if (!confirmPW.equals(newPW)) {
                msg = getResources().getString(R.string.msg_402);
                break;
            }

            PropertyStore data = new PropertyStore(2, 46);
            data.addEntry("opwd", oldPW);
            data.addEntry("npwd", newPW);

            // The new password is stored under "tPassword" before the command is sent; the
            // "Password" entry is left unchanged.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("tPassword", newPW);
            ed.commit();

            clientApp.sendCommand(data);

            // Dismissing the dialog also runs the dismiss listener set in onCreateDialog, and only
            // then does openMainScreen start MainActivity.
            dismissChangePasswordDialog();
            openMainScreen();

            return;
        } while (false);

        showAlert(msg);
    }

    /**
     * Reads "update_link" from the preferences and does nothing if it is empty; dialog 2's OK
     * button calls this.
     */
    private void openUpdateLink() {
        String url = prefs.getString("update_link", "");
        if (url.equals("")) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Opens a fixed page with ACTION_VIEW; the register text view calls this.
     */
    private void openBullionPage() {
        final String BULLION_URL = "https://acc.broker.example/bullionPDF";

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(BULLION_URL));
        startActivity(intent);
    }

    /**
     * Builds the forgot-password URL. The base URL depends on serverIndex. The query is a plain
     * key=value string that CipherCodec encrypts with the key from CommonUtils.getKeyB(), and the
     * result is appended after "?". The browser is opened with ACTION_VIEW.
     */
    private void openForgotPasswordPage() {
        String baseUrl = "";
        if (serverIndex == 0) {
            baseUrl = "http://203.0.113.10:8000/fxtrader/fpwd/forgot_password.asp";
        } else {
            baseUrl = "http://gold.broker.example/fxtrader/fpwd/forgot_password.asp";
        }

        if (baseUrl.length() <= 0) {
            return;
        }

        StringBuffer buf = new StringBuffer();
        buf.append("device").append("=").append("android");
        // querytime is the current device time in timeFormat.
        buf.append("&").append("querytime").append("=").append(timeFormat.format(Calendar.getInstance().getTime()));
        buf.append("&").append("role").append("=").append("c");
        buf.append("&").append("lang").append("=");
        // Language index 1 maps to "tw", 2 to "cn", and any other value to "en"; index 2 gives
        // "lang=cn".
        int language = clientApp.getLanguage();
        buf.append(
            (language == 1) ? "tw" : ((language == 2) ? "cn" : "en")
        );

        CipherCodec codec = new CipherCodec();
        codec.init(CommonUtils.getKeyB());
        String param = codec.encrypt(buf.toString());
        String url = baseUrl + "?" + param;
        if (url != null && url.equals("")) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);

    }

    /**
     * loggedIn must be set before finish(), so that onDestroy keeps the client running and the
     * saved password in place.
     */
    private void openMainScreen() {
        loggedIn = true;
        Context appContext = getApplicationContext();
        Intent intent = new Intent(appContext, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Re-reads every label from resources after the locale has changed. The null checks let a
     * layout leave out any of these views. The server adapter is rebuilt from the resource array
     * so the server names also follow the new language.
     */
    private void applyLocalizedText() {
        TextView txtId = (TextView)findViewById(R.id.lblLoginId);
        if (txtId != null) {
            txtId.setText(
                getResources().getString(R.string.login_id)
            );
        }
        TextView txtPwd = (TextView)findViewById(R.id.lblPassword);
        if (txtPwd != null) {
            txtPwd.setText(
                getResources().getString(R.string.login_passwd)
            );
        }
        TextView txtLang = (TextView)findViewById(R.id.lblLanguage);
        if (txtLang != null) {
            txtLang.setText(
                getResources().getString(R.string.language)
            );
        }
        TextView txtCom = (TextView)findViewById(R.id.lblCompanyName);
        if (txtCom != null) {
            txtCom.setText(
                getResources().getString(R.string.company_name)
            );
        }
        TextView txtSvr = (TextView)findViewById(R.id.lblServer);
        if (txtSvr != null) {
            txtSvr.setText(
                getResources().getString(R.string.server)
            );
        }
        TextView txtCde = (TextView)findViewById(R.id.lblAuthCode);
        if (txtCde != null) {
            txtCde.setText(
                getResources().getString(R.string.auth_code)
            );
        }
        // The label follows authCodeRequired: the auth-code label when it is set, OK otherwise.
        if (loginButton != null) {
            loginButton.setText(
                (authCodeRequired) ? R.string.btn_auth_code : R.string.btn_ok
            );
        }
        if (cancelButton != null) {
            cancelButton.setText(
                getResources().getString(R.string.btn_cancel)
            );
        }
        if (forgotPasswordView != null) {
            forgotPasswordView.setText(
                    getResources().getString(R.string.forgot_password)
            );
        }
        if (registerView != null) {
            registerView.setText(
                    getResources().getString(R.string.btn_register_live_acc)
            );
        }
        if (serverSpinner != null) {
            ArrayAdapter<CharSequence> serverAdapter = ArrayAdapter.createFromResource(
                    this, R.array.server_array, R.layout.combobox_item
            );
            serverAdapter.setDropDownViewResource(R.layout.combobox_adapter);
            serverSpinner.setAdapter(serverAdapter);
            // Keeps a saved index out of range, such as 3 in a two-item list, from being passed to
            // setSelection; the spinner then keeps its default item.
            if (serverIndex < serverSpinner.getCount()) {
                serverSpinner.setSelection(serverIndex);
            }
        }
    }

    private void dismissChangePasswordDialog() {
        if (changePasswordDialog != null) {
            changePasswordDialog.dismiss();
            changePasswordDialog = null;
        }
    }

    /**
     * Interrupting wakes the thread from sleep, which breaks its loop and still runs its final UI
     * reset on the UI thread.
     */
    public void cancelAuthCountdown() {
        if (countdown != null) {
            countdown.interrupt();
        }
        countdown = null;
    }

    /**
     * The order matters: the app is initialized and the preferences opened first, then the handler
     * is built, then the saved locale is applied before any view text is set, and only after that
     * are the views found and the listeners attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        loggedIn = false;

        // The application context must be an FxClientApp; init() is called before getClient() so
        // that the client exists.
        clientApp = (FxClientApp)getApplicationContext();
        clientApp.init();
        loginClient = clientApp.getClient();
        prefs = getSharedPreferences("FxClientApp", MODE_PRIVATE);
        attemptsLeft = 3;

        // Reads results as what/arg1/arg2. The first branch handles what 1 with arg1 2. The second
        // handles every message except what 1 with arg1 1 or 2. The third handles what 1 with arg1
        // 1. Error paths show a dialog, disconnect, re-enable the inputs and return. Only paths
        // that do not return reach the reset of attemptsLeft at the end.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (
                        (msg.what == 1) &&
                        (msg.arg1 == 2)
                ) {
                    loginButton.setEnabled(true);
                    // Any arg2 outside 1 to 2 counts as a failure. For example, arg2 0 is reported
                    // as message code 317, while arg2 5 is passed through as code 5.
                    if ((msg.arg2 <= 0) || (msg.arg2 > 2)) {
                        if (countdown != null) {
                            cancelAuthCountdown();
                        }
                        if (authCodeRequired) {
                            // Sets loginReady to false so that the next press asks for a new auth
                            // code.
                            loginReady = false;
                        }
                        attemptsLeft--;
                        clientApp.disconnectClient();
                        loginButton.setEnabled(true);
                        serverSpinner.setEnabled(true);
                        loginIdInput.setEnabled(true);
                        passwordInput.setEnabled(true);
                        Bundle bundle = msg.getData();

                        if (msg.arg2 <= 0) {
                            bundle.putInt("msgcd", 317);
                        } else {
                            bundle.putInt("msgcd", msg.arg2);
                        }
                        // Removing cached dialogs 0 and 1 makes showDialog call onCreateDialog
                        // again with the new bundle; otherwise the cached dialog would be shown
                        // with its old message.
                        removeDialog(0);
                        removeDialog(1);
                        showDialog(1, bundle);
                        return;
                    }
                } else if ((msg.what != 1) || (msg.arg1 != 1))  {
                    if (
                            (msg.what == 6) &&
                            (
                                    (msg.arg1 == 5) ||
                                            (msg.arg1 == 3) ||
                                            (msg.arg1 == 6)
                            )
                    ) {
                        removeDialog(0);
                        removeDialog(1);
                        attemptsLeft--;
                        Bundle bundle = msg.getData();

                        // The arg1 value picks the message code, for example 3 gives 309. These
                        // are shown in dialog 2, whose OK button opens the update link and closes
                        // the activity.
                        if (msg.arg1 == 5) {
                            bundle.putInt("msgcd", 213);
                        } else if (msg.arg1 == 3) {
                            bundle.putInt("msgcd", 309);
                        } else if (msg.arg1 == 6) {
                            bundle.putInt("msgcd", 301);
                        }
                        showDialog(2, bundle);
                    } else {
                        // Unknown messages are only logged, but the client is still disconnected
                        // and the inputs re-enabled below.
                        Log.d("FxClientApp", "LA : Unknown what : " + msg.what);
                    }

                    clientApp.disconnectClient();
                    loginButton.setEnabled(true);
                    serverSpinner.setEnabled(true);
                    loginIdInput.setEnabled(true);
                    passwordInput.setEnabled(true);
                    return;
                } else {
                    String status = (String)msg.obj;

                    // arg2 1 saves the typed id and password and moves on. Because openMainScreen
                    // sets loggedIn, onDestroy keeps this password.
                    if (msg.arg2 == 1) {
                        SharedPreferences.Editor ed = prefs.edit();
                        String loginId = loginIdInput.getText().toString();
                        String pwd = passwordInput.getText().toString();
                        ed.putString("LoginId", loginId);
                        ed.putString("Password", pwd);
                        ed.commit();

                        openMainScreen();
                    } else if (msg.arg2 == -1) {
                        removeDialog(0);
                        removeDialog(1);
                        attemptsLeft--;
                        Bundle bundle = msg.getData();
                        showDialog(1, bundle);

                        clientApp.disconnectClient();
                        loginButton.setEnabled(true);
                        serverSpinner.setEnabled(true);
                        loginIdInput.setEnabled(true);
                        passwordInput.setEnabled(true);
                        if (authCodeRequired) {
                            loginReady = false;
                        }

                        return;
                    } else {
                        Log.d("FxClientApp", "LA : Unknown status : " + msg.arg2);
                        return;
                    }
                }

                // Reached only on success (arg2 1) or for what 1 with arg1 2 and arg2 of 1 or 2,
                // where the button is re-enabled and the attempts are restored.
                attemptsLeft = 3;
            }
        };

        // A saved index outside 0 to 2 leaves the device locale unchanged.
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int langIndex = prefs.getInt("LanguageSetting", 0);

        switch (langIndex) {
            case 1:
                config.locale = Locale.TRADITIONAL_CHINESE;
                resources.updateConfiguration(config, dm);
                break;
            case 2:
                config.locale = Locale.SIMPLIFIED_CHINESE;
                resources.updateConfiguration(config, dm);
                break;
            case 0:
                config.locale = Locale.ENGLISH;
                resources.updateConfiguration(config, dm);
                break;
            default:
                break;
        }

        loginIdInput = (EditText) findViewById(R.id.txtLoginId);
        passwordInput = (EditText) findViewById(R.id.txtPassword);
        authCodeInput = (EditText) findViewById(R.id.txtAuthCode);
        authTimerView = (TextView) findViewById(R.id.txtAuthTimer);
        loginButton = (Button) findViewById(R.id.btnLogin);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        briverenButton = (Button) findViewById(R.id.btnBriveren);
        forgotPasswordView = (TextView) findViewById(R.id.lblForgotPassword);
        registerView = (TextView) findViewById(R.id.lblRegisterLiveAcc);
        TextView companyName = (TextView) findViewById(R.id.lblCompanyName);
        authCodeLayout = (LinearLayout) findViewById(R.id.layoutAuthCode);

        final Spinner languageSpinner = (Spinner) findViewById(R.id.cobLanguage);

        companyName.setVisibility(View.VISIBLE);

        applyLocalizedText();

        // If the package lookup fails, the exception is ignored and versionName and dataDir stay
        // as empty strings.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            ApplicationInfo appInfo = pInfo.applicationInfo;
            dataDir = appInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
        }

        loginIdInput.setHint(
            getResources().getString(R.string.login_id)
        );
        passwordInput.setHint(
            getResources().getString(R.string.login_passwd)
        );

        TextView copyright = (TextView) findViewById(R.id.lblCopyRight);
        copyright.setText(
            getResources().getString(R.string.copyright).replace("#s", versionName)
        );

        // Only the login id is filled in; the password field always starts empty.
        if (prefs.contains("LoginId")) {
            loginIdInput.setText(prefs.getString("LoginId", ""));
        }

        TextView txtServer = (TextView) findViewById(R.id.lblServer);
        serverSpinner = (Spinner) findViewById(R.id.cobServer);
        if (forgotPasswordView != null) {
            forgotPasswordView.setVisibility(View.VISIBLE);
        }
        if (registerView != null) {
            registerView.setVisibility(View.VISIBLE);
        }

        // Read before the adapter is set up so that the saved server can be selected.
        serverIndex = prefs.getInt("ServerSetting", 0);

        if (txtServer != null) {
            txtServer.setVisibility(View.VISIBLE);
        }
        if (serverSpinner != null) {
            serverSpinner.setVisibility(View.VISIBLE);

            ArrayAdapter<CharSequence> serverAdapter = ArrayAdapter.createFromResource(
                    this, R.array.server_array, R.layout.combobox_item
            );
            serverAdapter.setDropDownViewResource(R.layout.combobox_adapter);
            serverSpinner.setAdapter(serverAdapter);
            if (serverIndex < serverSpinner.getCount()) {
                serverSpinner.setSelection(serverIndex);
            }

            // Choosing a server clears the auth-code state, hides the code row, resets the button
            // label and saves the position at once.
            serverSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id
                    ) {
                        serverIndex = position;
                        authCodeRequired = false;
                        loginReady = true;
                        authCodeLayout.setVisibility(View.GONE);
                        if (loginButton != null) {
                            loginButton.setText(R.string.btn_ok);
                        }

                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putInt("ServerSetting", position);
                        ed.commit();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
            );
        }

        // Also tells clientApp which language index is in use, which openForgotPasswordPage later
        // reads.
        if (languageSpinner != null) {
            ArrayAdapter<CharSequence> languageAdapter = ArrayAdapter.createFromResource(
                    this, R.array.language_array, R.layout.combobox_item
            );
            languageAdapter.setDropDownViewResource(R.layout.combobox_adapter);

            languageSpinner.setAdapter(languageAdapter);
            languageSpinner.setSelection(langIndex);
            clientApp.setLanguage(langIndex);
        }

        languageSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                // Uses the same index-to-locale mapping as onCreate, then relabels the screen and
                // saves the choice.
                public void onItemSelected(
                        AdapterView<?> parent, View view, int position, long id
                ) {
                    Resources resources = getResources();
                    Configuration config = resources.getConfiguration();
                    DisplayMetrics dm = resources.getDisplayMetrics();

                    switch (position) {
                        case 1:
                            config.locale = Locale.TRADITIONAL_CHINESE;
                            resources.updateConfiguration(config, dm);
                            break;
                        case 2:
                            config.locale = Locale.SIMPLIFIED_CHINESE;
                            resources.updateConfiguration(config, dm);
                            break;
                        case 0:
                            config.locale = Locale.ENGLISH;
                            resources.updateConfiguration(config, dm);
                            break;
                        default:
                            break;
                    }

                    clientApp.setLanguage(position);
                    applyLocalizedText();

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt("LanguageSetting", position);
                    ed.commit();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            }
        );

        // inputOk and connecting are fields of this listener, so they keep their values between
        // presses. connecting is reset at the end of every press, and inputOk only after a
        // failure.
        loginButton.setOnClickListener(
            new View.OnClickListener() {
                private boolean inputOk = false;
                private boolean connecting = false;

                public void onClick(View v) {
                    // This default code is shown when the input passes but connect fails, no
                    // client exists, or neither branch below runs.
                    int reason = 207;

                    System.out.println("BtnOK: " + loginReady);

                    String id = loginIdInput.getText().toString();
                    String pw = passwordInput.getText().toString();
                    String authCode = authCodeInput.getText().toString();
                    // These settings are written on every press, before any validation, including
                    // the auth flags and NewLogin set to 1.
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt("ServerSetting", serverSpinner.getSelectedItemPosition());
                    if (authCodeRequired) {
                        ed.putString("AuthKey", authCode);
                        ed.putInt("CheckAuthCode", 1);
                        // GetAuthCode is 1 when this press is requesting a code, that is, when
                        // loginReady is still false.
                        if (!loginReady) {
                            ed.putInt("GetAuthCode", 1);
                        } else {
                            ed.putInt("GetAuthCode", 0);
                        }
                    } else {
                        ed.putInt("CheckAuthCode", 0);
                        ed.putInt("GetAuthCode", 0);
                    }
                    ed.putInt("NewLogin", 1);
                    ed.commit();

                    // The controls are disabled first; every break leads to the failure block
                    // below, which enables them again.
                    do {
                        loginButton.setEnabled(false);
                        serverSpinner.setEnabled(false);
                        loginIdInput.setEnabled(false);
                        passwordInput.setEnabled(false);

                        if ((id == null) || (id.length() <= 0)) {
                            reason = 308;
                            break;
                        }
                        if ((pw == null) || (pw.length() <= 0)) {
                            reason = 303;
                            break;
                        }

                        // Code-request press: it switches to loginReady, re-enables the button so
                        // the code can be entered, connects with whatever is in the code field,
                        // and starts a new 60-second countdown, since the constructor starts the
                        // thread.
                        if (authCodeRequired && !loginReady) {
                            System.out.println("BtnAuthKey");
                            inputOk = true;
                            loginReady = true;
                            loginButton.setText(R.string.btn_ok);
                            loginButton.setEnabled(true);
                            if (loginClient != null) {
                                connecting = loginClient.connect(
                                        handler,
                                        id,
                                        pw,
                                        versionName,
                                        dataDir,
                                        authCode
                                );
                            }
                            if (countdown != null) {
                                cancelAuthCountdown();
                            }
                            countdown = new CountdownThread();
                            break;
                        } else if (loginReady) {
                            System.out.println("BtnLogin");
                            if (authCodeRequired) {
                                // The code must be exactly 6 characters; "12345" fails with reason
                                // 316.
                                if ((authCode == null) || (authCode.length() != 6)) {
                                    reason = 316;
                                    break;
                                }
                            }
                            if (loginClient != null) {
                                if (countdown != null) {
                                    cancelAuthCountdown();
                                }
                                // The progress dialog is shown before connecting; the handler
                                // removes it when a result arrives.
                                showDialog(0, null);
                                connecting = loginClient.connect(
                                        handler,
                                        id,
                                        pw,
                                        versionName,
                                        dataDir,
                                        authCode
                                );
                            }
                        }

                        inputOk = true;
                    } while (false);

                    // A failure is either a validation break or a connect that did not return
                    // true. For example, an empty id sets reason 308, lowers attemptsLeft by one
                    // and shows dialog 1 with 308.
                    if (!inputOk || !connecting) {
                        attemptsLeft--;
                        Bundle bundle = new Bundle();
                        bundle.putInt("msgcd", reason);
                        removeDialog(0);
                        removeDialog(1);
                        showDialog(1, bundle);
                        loginButton.setEnabled(true);

                        serverSpinner.setEnabled(true);
                        loginIdInput.setEnabled(true);
                        passwordInput.setEnabled(true);

                        inputOk = false;
                    }

                    // Cleared so the next press starts without the previous connect result.
                    connecting = false;
                }
            }
        );

        // Finishing here runs onDestroy with loggedIn false, so the app client is shut down and
        // the password removed.
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        forgotPasswordView.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        openForgotPasswordPage();
                    }
                }
        );

        registerView.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        openBullionPage();
                    }
                }
        );

        briverenButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                    }
                }
        );
    }

    /**
     * Ids: 0 is a progress dialog that cannot be cancelled; 1 and 2 are error dialogs whose text
     * comes from the bundle's "msgcd" through CommonUtils.getMessage; 3 is the change-password
     * dialog. Every call to showDialog for ids 1 and 2 in this activity passes a bundle.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle b) {
        switch (id) {
            case 0:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.msg_connecting));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                return progressDialog;
            case 1: // falling through
            case 2:
                int langIndex = prefs.getInt("LanguageSetting", 0);

                if (dialogBuilder != null) {
                    dialogBuilder = null;
                }

                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.title_login);

                int errcode = b.getInt("msgcd");
                // A missing or non-positive code becomes 306, since getInt returns 0 for a missing
                // key.
                if (errcode <= 0) {
                    errcode = 306;
                }
                String s = CommonUtils.getMessage(clientApp, errcode);
                if (s == null) {
                    s = "Fail to login";
                }
                dialogBuilder.setMessage(s);
                // Dialog 2's OK opens the update link and closes the activity. Dialog 1's OK
                // closes it only once attempts run out; for example, the third failure takes
                // attemptsLeft from 3 to 0.
                if (id == 2) {
                    dialogBuilder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openUpdateLink();
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                } else {
                    dialogBuilder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (attemptsLeft <= 0) {
                                        finish();
                                    }
                                    dialog.dismiss();
                                }
                            });
                }
                dialogBuilder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });

                return dialogBuilder.create();
            case 3:
                changePasswordDialog = new Dialog(this, R.style.MyDialog);
                // requestFeature has to be called before setContentView, otherwise Android throws.
                changePasswordDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                changePasswordDialog.setContentView(R.layout.setting_chg_pwd);
                changePasswordDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                TextView tv = (TextView)changePasswordDialog.findViewById(R.id.lblTitle);
                tv.setText(
                    getResources().getString(R.string.changepw)
                );

                // Every dismissal disconnects the client, sets loginReady to false and re-enables
                // the login inputs, whether it comes from Cancel, OK or the back key.
                changePasswordDialog.setOnDismissListener(
                        new Dialog.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                clientApp.disconnectClient();

                                loginReady = false;
                                loginButton.setEnabled(true);
                                serverSpinner.setEnabled(true);
                                loginIdInput.setEnabled(true);
                                passwordInput.setEnabled(true);

                                removeDialog(0);
                                removeDialog(1);
                            }
                        }
                );

                // Cancel does the same reset directly and then dismisses through the helper, which
                // runs the dismiss listener as well.
                Button btn = (Button) changePasswordDialog.findViewById(R.id.btnCancel);
                btn.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            clientApp.disconnectClient();

                            loginReady = false;
                            loginButton.setEnabled(true);
                            serverSpinner.setEnabled(true);
                            loginIdInput.setEnabled(true);
                            passwordInput.setEnabled(true);

                            removeDialog(0);
                            removeDialog(1);

                            dismissChangePasswordDialog();
                        }
                    }
                );

                if (changePasswordDialog != null) {
                    btn = (Button) changePasswordDialog.findViewById(R.id.btnOk);
                    btn.setOnClickListener(
                        new View.OnClickListener() {
                            // Reads the three fields at click time; all the checks are done in
                            // changePassword.
                            public void onClick(View v) {
                                TextView text = (TextView) changePasswordDialog.findViewById(R.id.txtOldPW);
                                final String oldPW = text.getText().toString();
                                text = (TextView) changePasswordDialog.findViewById(R.id.txtNewPW);
                                final String newPW = text.getText().toString();
                                text = (TextView) changePasswordDialog.findViewById(R.id.txtConfirmPW);
                                final String confirmPW = text.getText().toString();

                                changePassword(oldPW, newPW, confirmPW);
                            }
                        }
                    );

                    changePasswordDialog.show();
                }

        }

        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the handler means this destroyed activity is not used for later results.
        handler = null;

        // The password saved under "Password" survives only when login succeeded; otherwise the
        // app is shut down and the password removed.
        if (loggedIn) {
            Log.d("FxClientApp", "LA: onDestroy without clearing");
        } else {
            Log.d("FxClientApp", "LA: onDestroy");
            ((FxClientApp) getApplicationContext()).shutdown();

            SharedPreferences.Editor ed = prefs.edit();
            ed.remove("Password");
            ed.commit();
        }

        Log.d("FxClientApp", "LA : End onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("FxClientApp", "LA : End onPause");

        // Results are routed to this activity only between onResume and onPause.
        clientApp.setMessageHandler(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("FxClientApp", "LA : End onResume");

        clientApp.setMessageHandler(handler);
    }

    /**
     * Starts itself from its constructor, 60 seconds by default. Each second it posts the time
     * left to authTimerView. When it runs out or is interrupted, it clears the timer and code
     * field, sets the button back to the request-code label and re-enables the inputs.
     */
    private class CountdownThread extends Thread
    {
        private int secondsLeft = 0;

        public CountdownThread() {
            this(60);
        }

        public CountdownThread(int seconds) {
            secondsLeft = seconds;
            start();
        }

        @Override
        public void run() {
            // The test uses the value before the decrement, and the posted text reads the field
            // when the UI thread runs it. A start of 60 gives 60 passes showing about 59 down to
            // 0.
            while (secondsLeft-- > 0) {
                try {
                    runOnUiThread(
                        new Runnable() {
                            public void run() {
                                authTimerView.setText(
                                    Integer.toString(secondsLeft) + "s ..."
                                );
                            }
                        }
                    );

                    sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }

            // The views are changed inside runOnUiThread because only the UI thread may update
            // them.
            runOnUiThread(
                new Runnable() {
                    public void run() {
                        authTimerView.setText("");
                        authCodeInput.setText("");
                        loginButton.setText(R.string.btn_auth_code);

                        loginIdInput.setEnabled(true);
                        passwordInput.setEnabled(true);
                        serverSpinner.setEnabled(true);
                    }
                }
            );
        }
    }
}
