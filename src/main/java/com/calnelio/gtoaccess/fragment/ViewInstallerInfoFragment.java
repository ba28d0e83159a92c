/*
 * Shows installer contact details for one device, read from a Firestore document whose id is the
 * device id passed in through the fragment arguments. onCreateView looks up the views, then
 * onViewCreated starts the asynchronous read. When the read completes, it fills name, phone, email
 * and model from the document's fields and hides the progress bar either way. Tapping the phone or
 * email row or its text opens the dialer or an email chooser with the shown value, doing nothing
 * while that value is empty.
 */
package com.calnelio.gtoaccess.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.linearproaccess.smartcontrol.R;

import java.util.Map;

public class ViewInstallerInfoFragment extends BaseLoggedInFragment {

    // TAG for logging purpose
    private static final String TAG = ViewInstallerInfoFragment.class.getSimpleName();

    /**
     * Argument keys.
     */
    private static final String ARG_SITE_ID = "site_id";
    private static final String ARG_DEVICE_ID = "device_id";

    /**
     * Each row layout and its text view share this handler, so each case lists both ids.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.installer_phone:
                case R.id.lay_phone:
                    // Returns rather than breaking, so no dialer opens for an empty number.
                    if (TextUtils.isEmpty(phoneView.getText().toString()))
                        return;
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call and needs no call permission.
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phoneView.getText().toString()));
                    startActivity(intent);
                    break;

                case R.id.installer_email:
                case R.id.lay_email:
                    if (TextUtils.isEmpty(emailView.getText().toString()))
                        return;
                    // SENDTO with a bare mailto: URI restricts matches to email apps; the address
                    // travels in EXTRA_EMAIL as a one-element array.
                    intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL,
                            new String[] { emailView.getText().toString() });
                    // resolveActivity returns null when no app can handle the intent; a toast is
                    // shown instead, since starting the chooser is skipped.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(Intent.createChooser(intent, "Choose email client"));
                    } else {
                        Toast.makeText(getContext(), "Email is not configured", Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private String deviceId;

    private AppCompatEditText nameView;
    private AppCompatTextView phoneView;
    private AppCompatTextView emailView;
    private AppCompatEditText modelView;
    private ProgressBar loadingBar;

    /**
     * Factory method to create a new instance of this fragment using the provided parameters.
     */
    public static ViewInstallerInfoFragment newInstance(String siteId, String deviceId) {
        ViewInstallerInfoFragment fragment = new ViewInstallerInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SITE_ID, siteId);
        args.putString(ARG_DEVICE_ID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    public ViewInstallerInfoFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getString(ARG_SITE_ID);
            // The device id becomes the Firestore document id in onViewCreated.
            deviceId = bundle.getString(ARG_DEVICE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_view_installer_info, container, false);

        nameView = view.findViewById(R.id.installer_name);
        phoneView = view.findViewById(R.id.installer_phone);
        emailView = view.findViewById(R.id.installer_email);
        modelView = view.findViewById(R.id.model_number);
        loadingBar = view.findViewById(R.id.pb_loading);

        view.findViewById(R.id.lay_phone).setOnClickListener(clickListener);
        view.findViewById(R.id.lay_email).setOnClickListener(clickListener);
        phoneView.setOnClickListener(clickListener);
        emailView.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the secondary Firebase app registered under the name gdo-data-app rather than the
        // default app; FirebaseApp.getInstance throws IllegalStateException if no app with that
        // name was initialized.
        FirebaseFirestore firebaseDb = FirebaseFirestore.getInstance(FirebaseApp.getInstance("gdo-data-app"));
        String collectionName = "linear-dealers";
        if(collectionName == null)
            return;

        // Load the installer details stored for this device.
        firebaseDb.collection(collectionName).document(deviceId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                // Hidden before the result is checked, so a failed or empty load does not leave
                // the progress bar running.
                loadingBar.setVisibility(View.GONE);
                if (task.isSuccessful() && task.getResult() != null) {
                    DocumentSnapshot document = task.getResult();
                    Log.d(TAG, document.getId() + " => " + document.getData());
                    Map<String, Object> mp = document.getData();
                    // A document that does not exist yields null data; the views then keep their
                    // layout text.
                    if (mp == null || mp.isEmpty()) {
                        return;
                    }
                    // Each view is filled only when its key is present, and toString covers values
                    // stored as numbers or other non-string types.
                    if(mp.get("companyName") != null)
                        nameView.setText(mp.get("companyName").toString());
                    if(mp.get("phoneNumber") != null)
                        phoneView.setText(mp.get("phoneNumber").toString());
                    if(mp.get("email") != null)
                        emailView.setText(mp.get("email").toString());
                    if(mp.get("model") != null)
                        modelView.setText(mp.get("model").toString());
                } else {
                    // Failures are only logged; the user sees the hidden progress bar and
                    // unchanged fields.
                    Log.d(TAG, "Error getting documents: ", task.getException());
                }
            }
        });

    }
}
