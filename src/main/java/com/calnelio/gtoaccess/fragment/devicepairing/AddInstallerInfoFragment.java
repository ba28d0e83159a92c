/*
 * Collects optional installer contact details during device pairing and passes them to the hosting
 * activity. The host must implement DealerInfoListener, which is cast in onAttach and cleared in
 * onDetach. The header's back and next buttons share one click listener. On next it checks the
 * email and then sends the host a map built from the bound text fields, or null when the name,
 * phone and email are all blank.
 */
package com.calnelio.gtoaccess.fragment.devicepairing;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.calnelio.gtoaccess.databinding.FragmentAddInstallerInfoBinding;
import com.linearproaccess.smartcontrol.R;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

public class AddInstallerInfoFragment extends Fragment
{
    private FragmentAddInstallerInfoBinding binding = null;
    private DealerInfoListener listener;

    public AddInstallerInfoFragment() {}


    public static AddInstallerInfoFragment newInstance() {
        return new AddInstallerInfoFragment();
    }


    @Override
    public void onAttach(@NonNull @NotNull Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement DealerInfoListener fails here, and the exception is
            // rethrown with the host's description in its message.
            listener = (DealerInfoListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        // The binding is kept in a field because onViewCreated, collectInstallerInfo and
        // validateEmail all read it, so they only work after this inflation.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_add_installer_info, container, false);
        return binding.getRoot();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a click after detach reaches no host; both click branches check for
        // null.
        listener = null;
    }


    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.header.btnNext.setOnClickListener(clickListener);
        binding.header.btnBack.setOnClickListener(clickListener);
    }


    /**
     * One listener serves both header buttons and chooses its action by view id.
     */
    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                if (listener != null)
                    listener.onDealerInfoToBack();
            }
            else if (id == R.id.btn_next) {
                if (listener != null) {
                    // A malformed email stops here: the error is shown on the email input layout
                    // and the host is not called.
                    if(!validateEmail()){
                        return;
                    }
                    listener.onDealerInfoNext(collectInstallerInfo());
                }
            }
        }
    };

    /**
     * Returns null only when name, phone and email are all empty; the model field is not checked,
     * so a model typed alone still gives null. Otherwise the map holds four strings, blanks
     * included, plus "date" as epoch milliseconds.
     */
    private Map<String, Object> collectInstallerInfo() {
        if (TextUtils.isEmpty(binding.txtInstallerName.getText())
                && TextUtils.isEmpty(binding.txtPhone.getText())
                && TextUtils.isEmpty(binding.txtEmail.getText())) {
            return null;
        }

        Map<String, Object> installerInfo = new HashMap<>();
        installerInfo.put("companyName", binding.txtInstallerName.getText().toString());
        installerInfo.put("phoneNumber", binding.txtPhone.getText().toString());
        installerInfo.put("email", binding.txtEmail.getText().toString());
        installerInfo.put("model", binding.txtModel.getText().toString());
        installerInfo.put("date", System.currentTimeMillis());
        return installerInfo;
    }

    private boolean validateEmail() {
        // An empty email counts as valid, so the field is optional; only non-empty text must match
        // Patterns.EMAIL_ADDRESS.
        if(!(TextUtils.isEmpty(binding.txtEmail.getText()))){
            if(!(Patterns.EMAIL_ADDRESS.matcher(binding.txtEmail.getText().toString()).matches())){
                binding.tiEmail.setError("Please input valid email Id of installer");
                return false;
            }
        }
        return true;
    }

    /**
     * onDealerInfoNext may receive null when no installer details were entered.
     */
    public interface DealerInfoListener {
        void onDealerInfoToBack();
        void onDealerInfoNext(Map<String, Object> installerInfo);

    }
}
