/*
 * Warns that a Wi-Fi network's signal is weak and lets the user continue or pick another network.
 * The SSID, device, profile and site ids, and title and body resource ids travel in fragment
 * arguments. newInstance writes them and onCreate reads them back. onCreateDialog builds the view,
 * with a body formatted with the SSID and a link to the support page. Either button returns the
 * chosen code and the three ids, unchanged, to the host's listener. onStart recolours the button
 * text once the buttons exist.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.api.config.EnvironmentConfig;

import com.linearproaccess.smartcontrol.R;

/**
 * This dialog warns that the wifi signal is weak. The options are to continue anyway,
 * or pick a different wifi connection.
 */
public class WifiSignalDialogFragment extends DialogFragment
{
    public interface OnFragmentInteractionListener
    {
        public void onWeakWifiSignalDialogFragmentInteraction(int buttonPushed, String deviceId, String profileId, String siteId);
    }

    /**
     * Passed as buttonPushed when "continue anyway" is chosen; BUTTON_BACK_PRESSED is passed for
     * "choose another".
     */
    public static final int BUTTON_OK_PRESSED = 8;
    public static final int BUTTON_BACK_PRESSED = 9;

    // Member variables
    // The fragment initialization parameters
    private String wifiSsid;
    private String deviceId;
    private String profileId;
    private String siteId;
    /**
     * String resource ids for the title and body, read from the arguments.
     */
    private int titleId;
    private int bodyTextId;

    private OnFragmentInteractionListener listener;
    private AlertDialog signalDialog;

    /**
     * The bundle keys written here must match the ones onCreate reads; targetSiteId is stored
     * under "site_id".
     */
    public static WifiSignalDialogFragment newInstance(String wifiSsid, String deviceId, String profileId, String targetSiteId, int titleId, int signalBodyId)
    {
        WifiSignalDialogFragment fragment = new WifiSignalDialogFragment();
        Bundle args = new Bundle();
        args.putString("wifi_ssid", wifiSsid);
        args.putString("device_id", deviceId);
        args.putString("profile_id", profileId);
        args.putString("site_id", targetSiteId);
        args.putInt("title_id", titleId);
        args.putInt("bodytext_id", signalBodyId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // Unlike the password dialog, the listener is always taken from the context, replacing
            // any previous one.
            this.listener = (OnFragmentInteractionListener) context;
        }
        catch (ClassCastException ex)
        {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, the id strings stay null and both resource ids stay 0.
        if (args != null)
        {
            this.wifiSsid = args.getString("wifi_ssid");
            this.deviceId = args.getString("device_id");
            this.profileId = args.getString("profile_id");
            this.siteId = args.getString("site_id");
            this.titleId = args.getInt("title_id");
            this.bodyTextId = args.getInt("bodytext_id");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        // titleId is used as a string resource id.
        alertBuilder.setTitle(this.titleId);

        LayoutInflater rootInflater = getActivity().getLayoutInflater();
        View rootView = rootInflater.inflate(R.layout.dialog_wifi_signal, null);
        TextView bodyTxtLabel = (TextView) rootView.findViewById(R.id.lbl_wifi_body_text);

        // bodyTextId must be a format string resource; the SSID fills its first placeholder, so a
        // body with %1$s shows the network name there.
        bodyTxtLabel.setText(getString(this.bodyTextId, this.wifiSsid));

        View webLinkButton = rootView.findViewById(R.id.wifi_web_link);
        webLinkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the support URL of the current environment config in whichever app handles
                // ACTION_VIEW for it.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(EnvironmentConfig.getCurrent().supportUrl));
                startActivity(webIntent);
            }
        });

        // On older Android versions, add bottom padding to the web link
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
        {
            // Applies to KITKAT (API 19) and older. Only the bottom padding is replaced, using the
            // margin dimension converted to pixels and truncated to an int.
            int defaultBottomMargin = (int)getActivity().getResources().getDimension(R.dimen.margin);
            webLinkButton.setPadding(webLinkButton.getPaddingLeft(), webLinkButton.getPaddingTop(), webLinkButton.getPaddingRight(), defaultBottomMargin);
        }

        alertBuilder.setView(rootView)
                .setPositiveButton(R.string.button_continue_anyway, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Dismiss dialog before calling back to hosting activity
                        WifiSignalDialogFragment.this.getDialog().dismiss();

                        // Both buttons pass back the ids received in the arguments so the host can
                        // resume the same device, profile and site.
                        if (WifiSignalDialogFragment.this.listener != null)
                        {
                            WifiSignalDialogFragment.this.listener.onWeakWifiSignalDialogFragmentInteraction(BUTTON_OK_PRESSED, WifiSignalDialogFragment.this.deviceId, WifiSignalDialogFragment.this.profileId, WifiSignalDialogFragment.this.siteId);
                        }
                    }
                })
                .setNegativeButton(R.string.button_choose_another, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Dismiss dialog before calling back to hosting activity
                        WifiSignalDialogFragment.this.getDialog().dismiss();

                        if (WifiSignalDialogFragment.this.listener != null)
                        {
                            WifiSignalDialogFragment.this.listener.onWeakWifiSignalDialogFragmentInteraction(BUTTON_BACK_PRESSED, WifiSignalDialogFragment.this.deviceId, WifiSignalDialogFragment.this.profileId, WifiSignalDialogFragment.this.siteId);
                        }
                    }
                });

        // Reference kept for onStart, where the buttons can be fetched.
        return this.signalDialog = alertBuilder.create();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the listener makes the null checks skip callbacks after detaching.
        this.listener = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Available after call to show()
        if (this.signalDialog != null)
        {
            // The text colour is applied here because the dialog's buttons only exist after
            // show().
            int color = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            this.signalDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
            this.signalDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
        }
    }
}
