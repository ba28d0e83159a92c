/*
 * Shows a device's maintenance notice: whom to contact, the model number, and buttons to call the
 * installer or open their web page. The caller must pass the site and its Profile through
 * setHomeDevice before the dialog is shown, because onCreateDialog reads the Profile directly.
 * Remind later keeps the maintenance flag set and sets DeviceListAdapter.mShowMaintenance to
 * false. Dismiss clears the flag and resets the maintenance date. Both then send the site
 * configuration to SiteManager and to the protocol from ChannelRegistry.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.api.site.Profile;
import app.api.site.RecordFormat;
import app.api.site.Site2;
import api.callback.ChannelRegistry;

import com.calnelio.gtoaccess.adapter.DeviceListAdapter;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.linearproaccess.smartcontrol.R;

/**
 * Dialog fragment for handling maintenance notification on this device.
 */
public class MaintNotifyDialogFragment extends DialogFragment {
    private AlertDialog mDialog;

    /**
     * Plain fields, not arguments. setHomeDevice must be called before the dialog is shown;
     * without it, onCreate closes the dialog.
     */
    Site mSite;
    Profile mMaintenanceInfo;

    private void dialPhone(String phoneNumber) {
        // ACTION_DIAL opens a dialer with the tel: number filled in. When no app can handle it, a
        // toast is shown instead.
        String uri = "tel:" + phoneNumber;
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.phone_error), Toast.LENGTH_LONG).show();
        }
    }

    private void openWebsite(String url) {
        String finalUrl = url;
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            finalUrl = "http://" + url;

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.web_error), Toast.LENGTH_LONG).show();
        }
    }

    public MaintNotifyDialogFragment() {
        // Required empty public constructor
    }

    public static MaintNotifyDialogFragment newInstance() {
        return new MaintNotifyDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog that the system recreates has no device: it closes, and the maintenance icon
        // opens it again.
        if (mMaintenanceInfo == null) {
            // setShowsDialog(false) before dismiss stops the fragment from building a dialog,
            // since onCreateDialog would read the null Profile.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String dialogMessage;

        final Activity activity = getActivity();
        String installerName = mMaintenanceInfo.getInstallerName();
        // The message is maint_message, then the installer name (or the maint_installer text when
        // the name is empty), then a period. A non-empty model number adds a blank line and the
        // model_number label with its value.
        if (installerName.isEmpty())
            dialogMessage = activity.getString(R.string.maint_message) + " " + activity.getString(R.string.maint_installer) + ".";
        else
            dialogMessage = activity.getString(R.string.maint_message) + " " + installerName + ".";

        String modelNumber = mMaintenanceInfo.getModelNumber();
        if (!modelNumber.isEmpty())
            dialogMessage += "\n\n" + activity.getString(R.string.model_number) + ": " + modelNumber;

        final String phoneNumber = mMaintenanceInfo.getInstallerPhoneNumber();
        final String webPage = mMaintenanceInfo.getInstallerWebPage();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate our custom view and set it as the dialog body.
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent because the AlertDialog takes the view as its body through
        // setView.
        View view = inflater.inflate(R.layout.dialog_maint_notify, null);
        TextView tv = (TextView)view.findViewById(R.id.maint_dialog_message);
        tv.setText(dialogMessage);

        Button b = (Button)view.findViewById(R.id.btn_maint_call);
        // Each contact button is hidden when its value is empty, so a profile with neither shows
        // no contact button. The listeners capture the final locals read above.
        if (phoneNumber.isEmpty())
            b.setVisibility(View.GONE);
        else
        {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialPhone(phoneNumber);
                }
            });
        }

        b = (Button)view.findViewById(R.id.btn_maint_web);
        if (webPage.isEmpty())
            b.setVisibility(View.GONE);
        else {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebsite(webPage);
                }
            });
        }

        builder.setView(view)
               .setTitle(null)
               .setNeutralButton(R.string.maint_remind_later, new DialogInterface.OnClickListener() {
                    // Remind later turns off the adapter flag, keeps the maintenance flag set, and
                    // then closes.
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismiss.
                        DeviceListAdapter.mShowMaintenance = false;
                        clearDoesNeedMaintenance(true);
                        getDialog().dismiss();
                    }
                });

        builder.setNegativeButton(R.string.maint_dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Dismiss clears the maintenance flag and resets its date before closing.
                clearDoesNeedMaintenance(false);
                getDialog().dismiss();
            }
        });

        mDialog = builder.create();
        return mDialog;
    }

    /**
     * keepNotifyFlag becomes the Profile's does-need-maintenance value. With true, the notice
     * stays pending and mShowMaintenance is turned off. With false, the notice is cleared and the
     * maintenance date is set to RecordFormat.startOfDayMillis().
     */
    public void clearDoesNeedMaintenance(boolean keepNotifyFlag) {
        mMaintenanceInfo.setDoesNeedMaintenance(keepNotifyFlag);
        if (keepNotifyFlag == false) {
            mMaintenanceInfo.getMaintenance().setMaintenanceDate(RecordFormat.startOfDayMillis());
        }
        else {
            DeviceListAdapter.mShowMaintenance = false;
        }

        // The site configuration is read after the Profile changes. When getSiteConfiguration
        // returns null, nothing is passed to SiteManager or the protocol.
        Site2 upSite = mSite.getSiteConfiguration();
        if (upSite != null) {
            SiteManager.getInstance().siteConfig(upSite);
            // The same Site2 object goes first to SiteManager and then to the protocol update.
            ChannelRegistry.getSmpProtocol().updateSiteConfig(upSite);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDialog != null) {
            // Set the color for the text.
            int modalColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            // This dialog has neutral and negative buttons and no positive one, so only those two
            // are colored.
            mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(modalColor);
            mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(modalColor);
        }
    }

    /**
     * Must run before the dialog is created. These values are not restored if the system recreates
     * the fragment, which then closes.
     */
    public void setHomeDevice(Site site, Profile info) {
        // Stores the references as given, so clearDoesNeedMaintenance changes this same Profile.
        mSite = site;
        mMaintenanceInfo = info;
    }
}
