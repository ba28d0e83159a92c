/*
 * Builds a developer screen that shows the logged-in user id and mobile device id, lets a backend
 * environment be picked, toggles the saved log-messages setting and emails a dump of the device
 * log. The spinner shows getServerNames() and the label shows getServerUrls(). Both arrays follow
 * EnvironmentConfig.values() order, so a spinner position is also an index into the URL array. A
 * selection only changes the serverOption field. The enable-backend button saves it, disconnects
 * the backend channel, resets the saved GCM registration status and restarts the task at
 * LaunchActivity or WelcomeActivity with SERVER_CHANGED set.
 */
package com.calnelio.gtoaccess.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import api.callback.ChannelRegistry;
import app.api.config.EnvironmentConfig;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.linearproaccess.smartcontrol.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Developer options Activity
 */
public class DeveloperOptionsActivity extends FragmentActivity {

    private static final String TAG = DeveloperOptionsActivity.class.getSimpleName();

    /**
     * Intent extra key set to true when the task is restarted after a server switch;
     * LaunchActivity.applyServerChange reads it and applies the URL at the saved server option
     * index.
     */
    public static final String SERVER_CHANGED = "server_changed";

    private Spinner serverSpinner;
    private TextView serverUrlLabel;
    /**
     * Index into EnvironmentConfig.values() of the selected environment; it is loaded from the
     * saved option, changed by the spinner and written back only when the enable-backend button is
     * pressed.
     */
    private int serverOption;

    /**
     * Collects each environment's socketUrl in enum order, so element i belongs to the same
     * environment as getServerNames()[i]; LaunchActivity also indexes this array with the saved
     * server option.
     */
    public static String[] getServerUrls() {
        EnvironmentConfig[] environments = EnvironmentConfig.values();
        String[] serverUrls = new String[environments.length];
        int i = 0;
        for (EnvironmentConfig environment : environments) {
            serverUrls[i++] = environment.socketUrl;
        }
        return serverUrls;
    }

    /**
     * Builds the header of the emailed log. If the package lookup fails, the error is logged and
     * the text stays "Version: " with no version name, but device name, OS release and screen
     * pixel size are still appended, followed by a blank line that separates them from the log
     * lines.
     */
    private String getVersionInfo() {

        String versionInfo = "Version: ";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            versionInfo += pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package name not found: ", e);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        String androidOs = Build.VERSION.RELEASE;
        versionInfo += "\nMobile device name: " + getDeviceName();
        versionInfo += "\nAndroid OS: " + androidOs;
        versionInfo += "\nScreen size (w x h): " + metrics.widthPixels + " x " + metrics.heightPixels + " px\n\n";

        return versionInfo;
    }

    /**
     * Returns "" for null or empty input and otherwise uppercases only the first character, e.g.
     * "acme" becomes "Acme" while "Acme" is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }

        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * The case-sensitive startsWith check avoids repeating the manufacturer: manufacturer "acme"
     * with model "acme X1" gives "Acme X1", and with model "X1" also gives "Acme X1".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Display labels for the spinner, in the same enum order as getServerUrls() so positions line
     * up.
     */
    private String[] getServerNames() {
        EnvironmentConfig[] environments = EnvironmentConfig.values();
        String[] serverNames = new String[environments.length];
        int i = 0;
        for (EnvironmentConfig environment : environments) {
            serverNames[i++] = environment.name;
        }
        return serverNames;
    }

    /**
     * Runs "logcat -d", which prints the current log buffer and exits, so readLine reaches null
     * and the loop ends. The version header comes first. On an IOException the text read so far is
     * still returned. The finally block closes the reader and destroys the process on both paths.
     */
    private String getLogcat() {

        StringBuilder mBuilder = new StringBuilder();
        mBuilder.append(getVersionInfo());
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            process = Runtime.getRuntime().exec("logcat -d");
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                // Skip chatty messages
                if (!line.contains(" I chatty  : ")) {
                    mBuilder.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error of reading logcat");
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error of closing logcat reader");
                }
            }
            if (process != null) {
                process.destroy();
            }
        }

        return mBuilder.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // If the activity is already finishing after super.onCreate, it returns before the layout
        // is set and before any view lookups.
        if (isFinishing()) {
            return;
        }

        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_developer_options);

        serverOption = GtoApplication.getServerOption();

        boolean logMessages = GtoApplication.getLogMessages();

        TextView lblTitle = (TextView) findViewById(R.id.lbl_title);
        lblTitle.setText(R.string.developer_options);

        TextView lblUserId = (TextView) findViewById(R.id.lbl_user_id);
        lblUserId.setText(GtoApplication.getLoggedInUserId());

        TextView lblMobileDeviceId = (TextView) findViewById(R.id.lbl_mobile_device_id);
        lblMobileDeviceId.setText(GtoApplication.getMobileDeviceId());

        serverUrlLabel = findViewById(R.id.lbl_server_url);
        // The saved option must be a valid index into EnvironmentConfig.values(); an out-of-range
        // value throws here.
        serverUrlLabel.setText(getString(R.string.backend_url, getServerUrls()[serverOption]));

        serverSpinner = findViewById(R.id.sp_servers);

        // The adapter is built from getServerNames(), so a spinner position maps straight to the
        // same index in getServerUrls().
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getServerNames());
        adapter.setDropDownViewResource(R.layout.spinner_item_sub_menu);

        serverSpinner.setAdapter(adapter);
        // The saved option is selected before the listener is attached, so the spinner starts on
        // the environment already in use.
        serverSpinner.setSelection(serverOption);

        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int index, long l) {
                Log.d(TAG, "onItemSelected position = " + index);

                // Only the in-memory choice changes here; leaving without pressing the
                // enable-backend button keeps the saved option as it was.
                serverOption = index;

                serverUrlLabel.setText(getString(R.string.backend_url, getServerUrls()[serverOption]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        findViewById(R.id.btn_enable_backend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The option is saved before the restart, because LaunchActivity reads it through
                // GtoApplication.getServerOption() when SERVER_CHANGED is set.
                GtoApplication.saveServerOption(serverOption);

                // Close the channel to the old backend
                ChannelRegistry.getCmpProtocol().disconnectBackend();
                Log.d(TAG, "onCreate: closeChannelToBackend");
                GtoApplication.saveGcmRegistrationStatus(false);

                // After changing the server, proceed with logging in using known credentials or
                // Welcome page if "remember me" is off.
                if (GtoApplication.getRememberMe()) {
                    Intent intent = new Intent(DeveloperOptionsActivity.this, LaunchActivity.class);
                    // CLEAR_TASK together with NEW_TASK removes every activity in the current
                    // task, so back cannot return to this screen or to sessions on the old
                    // backend.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(SERVER_CHANGED, true);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(DeveloperOptionsActivity.this, WelcomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(SERVER_CHANGED, true);
                    startActivity(intent);
                    finish();
                }
            }
        });

        CheckBox logMessagesCheckBox = (CheckBox) findViewById(R.id.cb_log_messages);
        // The stored value is applied before the listener is attached, so setting the initial
        // state does not trigger a save.
        logMessagesCheckBox.setChecked(logMessages);
        logMessagesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                Log.d(TAG, "isChecked = " + isChecked);
                GtoApplication.saveLogMessages(isChecked);
            }
        });

        findViewById(R.id.btn_send_log).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                // The recipient is the supportEmail of the environment returned by
                // EnvironmentConfig.getCurrent(), which may differ from a spinner choice that has
                // not been applied yet.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{EnvironmentConfig.getCurrent().supportEmail});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Gatekeeper Logcat");
                // The whole log is read synchronously in this click handler before the chooser
                // opens.
                emailIntent.putExtra(Intent.EXTRA_TEXT, getLogcat());
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(DeveloperOptionsActivity.this, "There are no email clients installed.", Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        Log.d(TAG, "onDestroy");
    }
}
