/*
 * Shows an app-info screen with a title, a version label from the package manager, a back button
 * and an underlined link that opens the current environment's website URL. The base class onCreate
 * may already have finished the activity, in which case nothing is set up.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.linearproaccess.smartcontrol.R;

import app.api.config.EnvironmentConfig;

public class AppInfoActivity extends BaseLoggedInFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class finishes the activity when it sends the user to the welcome page;
        // returning here skips inflating the layout.
        if (isFinishing()) {
            return;
        }

        Log.d("AppInfoActivity", "onCreate");
        setContentView(R.layout.activity_app_info);

        final TextView lblTitle = (TextView) findViewById(R.id.lbl_title);
        lblTitle.setText(R.string.app_info);


        // Get the versionName from the AndroidManifest.xml file
        PackageInfo pInfo;
        try {
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            // Joins the label string and the manifest versionName with a space, for example
            // "Version" and "2.1" give "Version 2.1".
            String version = getString(R.string.about_version) + " " + pInfo.versionName;
            TextView mVersion = (TextView) findViewById(R.id.lbl_version);
            mVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version label keeps its layout text.
            Log.e("AppInfoActivity", "Package name not found: ", e);
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Set a click listener and underline the link of the Website
        final TextView lblWebLink = (TextView) findViewById(R.id.lbl_gto_web_link);
        // OR-ing the underline flag keeps the existing paint flags.
        lblWebLink.setPaintFlags(lblWebLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        lblWebLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the website URL of the current environment config in whichever app handles
                // ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(EnvironmentConfig.getCurrent().websiteUrl));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("AppInfoActivity", "onDestroy");
    }

}
