/*
 * Shows editable installer name, phone number, web page and model number for one device,
 * identified by the site and device ids passed as arguments through newInstance. onCreateView
 * fills the fields from SiteManager's device lookup. When the host calls saveChanges, the trimmed
 * field text is written back to the matching device in the site's configuration, and that
 * configuration is sent through ChannelRegistry's SMP protocol.
 */
package com.calnelio.gtoaccess.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;

import app.api.site.Profile;
import app.api.site.Site2;
import api.callback.ChannelRegistry;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.linearproaccess.smartcontrol.R;

public class EntrematicViewInstallerInfoFragment extends BaseLoggedInFragment {
    private static final String SITE_ID = "site_id";
    private static final String DEVICE_ID = "device_id";
    private String siteId;
    private String deviceId;
    private AppCompatEditText installerName;
    private AppCompatEditText installerPhone;
    private AppCompatEditText installerWebpage;
    private AppCompatEditText modelNumber;

    public static EntrematicViewInstallerInfoFragment newInstance(String siteId, String deviceId) {
        EntrematicViewInstallerInfoFragment fragment = new EntrematicViewInstallerInfoFragment();
        Bundle args = new Bundle();
        args.putString(SITE_ID, siteId);
        args.putString(DEVICE_ID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both ids stay null, and the lookups in onCreateView and saveChanges
        // then find nothing.
        Bundle args = getArguments();
        if (args != null) {
            siteId = args.getString(SITE_ID);
            deviceId = args.getString(DEVICE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_view_entrematic_installer_info, container, false);

        installerName = view.findViewById(R.id.installer_name);
        installerPhone = view.findViewById(R.id.installer_phone);
        installerWebpage = view.findViewById(R.id.installer_webpage);
        modelNumber = view.findViewById(R.id.model_number);

        // The lookup uses only the device id; a null result leaves the fields with their layout
        // defaults.
        Profile homeDevice = SiteManager.getInstance().getHomeDevice(deviceId);

        if (homeDevice != null) {
            installerName.setText(homeDevice.getInstallerName());
            installerPhone.setText(homeDevice.getInstallerPhoneNumber());
            installerWebpage.setText(homeDevice.getInstallerWebPage());
            modelNumber.setText(homeDevice.getModelNumber());
        }

        return view;
    }

    public void saveChanges() {
        // For an unknown site id, nothing is written and nothing is sent.
        if (SiteManager.getInstance().getSite(siteId) == null) return;
        Site2 site2 = SiteManager.getInstance().getSite(siteId).getSiteConfiguration();
        if (site2 != null && site2.findDevice(deviceId) != null) {
            site2.findDevice(deviceId).setInstallerName(installerName.getText().toString().trim());
            site2.findDevice(deviceId).setInstallerPhoneNumber(installerPhone.getText().toString().trim());
            site2.findDevice(deviceId).setInstallerWebPage(installerWebpage.getText().toString().trim());
            site2.findDevice(deviceId).setModelNumber(modelNumber.getText().toString().trim());
        }
        // The configuration is sent whenever it exists, whether or not the device was found and
        // updated.
        if (site2 != null) ChannelRegistry.getSmpProtocol().updateSiteConfig(site2);

    }
}
