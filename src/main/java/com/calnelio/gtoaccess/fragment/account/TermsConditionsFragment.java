/*
 * Shows the EULA from a bundled HTML asset in a WebView and reads its version by calling the
 * page's getVersionNumber() once loading finishes. On KitKat and later the value comes back
 * through evaluateJavascript; on older releases the page is made to alert it and TermsChromeClient
 * captures the alert text. Either path stores eulaVersion and enables the accept button, whose tap
 * sends that version to the host through TermsConditionsListener, while back sends an empty
 * string.
 */
package com.calnelio.gtoaccess.fragment.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.linearproaccess.smartcontrol.R;

public class TermsConditionsFragment extends Fragment {

    private static final String TAG = TermsConditionsFragment.class.getSimpleName();
    private TermsConditionsListener listener;

    public TermsConditionsFragment() {
    }

    public static TermsConditionsFragment newInstance() {
        return new TermsConditionsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TermsConditionsListener) {
            listener = (TermsConditionsListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Null until the page reports a version through one of the two JavaScript paths.
     */
    private String eulaVersion;

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private Button acceptButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms_conditions, container, false);

        TextView title = (TextView) view.findViewById(R.id.lbl_title);
        title.setText(R.string.terms_conditions);

        WebView webView = (WebView) view.findViewById(R.id.wv_display);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript must be on for the getVersionNumber() call made after the page loads.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new TermsWebViewClient());
        webView.setWebChromeClient(new TermsChromeClient());

        webView.loadUrl("file:///android_asset/eula_form.htm");

        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onTermsConditionsFragmentInteraction(TermsConditionsListener.ACTION_BTN_BACK ,"");
                }
            }
        });

        acceptButton = (Button) view.findViewById(R.id.btn_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onTermsConditionsFragmentInteraction(TermsConditionsListener.ACTION_BTN_ACCEPT ,eulaVersion);
                }
            }
        });

        return view;
    }

    private final class TermsChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.d(TAG, "onJsAlert: " + message);
            eulaVersion = message;
            acceptButton.setEnabled(true);
            result.confirm();
            return true;
        }
    }

    private final class TermsWebViewClient extends WebViewClient {

        @SuppressLint("NewApi")
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // evaluateJavascript returns the result JSON-encoded, so a string arrives wrapped
                // in double quotes: "\"abc\"" becomes abc after the substring. Values without
                // surrounding quotes, such as the text null, are stored as they are.
                view.evaluateJavascript("getVersionNumber()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d(TAG, "onReceiveValue: " + s);
                        String version = s;
                        if (version != null && version.length() >= 2
                                && version.startsWith("\"") && version.endsWith("\"")) {
                            version = version.substring(1, version.length() - 1);
                        }
                        eulaVersion = version;
                        acceptButton.setEnabled(true);
                    }
                });
            } else {
                // Fallback for releases without evaluateJavascript; the alert is routed to
                // TermsChromeClient.onJsAlert.
                view.loadUrl("javascript:alert(getVersionNumber())");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ("file:///android_asset/eula_form.htm".equalsIgnoreCase(url)) {
                view.loadUrl(url);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

            return true;
        }
    }


    /**
     * ACTION_BTN_BACK passes an empty version; ACTION_BTN_ACCEPT passes the version read from the
     * page, which is null if no version was reported.
     */
    public interface TermsConditionsListener {
        int ACTION_BTN_BACK = 0;
        int ACTION_BTN_ACCEPT = 1;
        void onTermsConditionsFragmentInteraction(int action, String eulaVersion);
    }
}
