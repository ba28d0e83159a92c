/*
 * Shows and edits the signed-in user's profile as a list of section headers, text fields, a date
 * label, country and state spinners and two action rows, and sends each edit back through the
 * site-management protocol. On resume the fragment registers a cloud callback with SiteManager and
 * requests the profile. The reply is moved to the UI thread, stored in userProfile and
 * UserManager, and given to the inner adapter. The adapter rebuilds five parallel lists (types,
 * values, subtexts, hints, max lengths) that are indexed by row position. Edits from text fields,
 * the date picker and both spinners all go through updateProfileField, which changes the shared
 * userProfile, updates the shown value and pushes the whole profile to the server. Taps on the
 * email and password rows go to the hosting activity as request codes 1 and 2.
 */
package com.calnelio.gtoaccess.fragment.account2;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.api.site.SiteContact;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.SiteManagementProtocol;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.listener.OnBackPressedListener;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.util.UiUtil;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * My Profile display.
 * A list of user information for the signed in user
 *
 **/
public class MyProfileFragment extends BaseLoggedInFragment implements OnBackPressedListener {
    /**
     * The logger tag.
     */
    private static final String TAG = MyProfileFragment.class.getSimpleName();

    /**
     * The callback interface to the parent.
     */
    private OnMyProfileFragmentInteractionListener interactionListener;

    /**
     * The list of user information.
     */
    private ListView profileList;
    /**
     * Built in onCreateView from the cached profile and refilled in place by showUserProfile; its
     * listeners read and write the fragment's userProfile field directly.
     */
    private ProfileAdapter adapter;

    /**
     * The logged in user's name
     */
    private TextView nameLabel;

    /**
     * The user's profile
     */
    private SiteContact userProfile;

    /**
     * The user profile service protocol
     */
    private SiteManagementProtocol userProfileService;

    /**
     * The user profile information listener.
     */
    private CloudCallbackAdapter userProfileListener = new CloudCallbackAdapter() {
        @Override
        public void userProfile(final SiteContact profile) {
            // The reply can arrive after the fragment has left its activity, so a missing or
            // finishing activity drops the profile instead of touching views.
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                Log.d(TAG, "The activity is not there any more");
                return;
            }
            // showUserProfile changes views, so the work is posted to the activity's UI thread
            // rather than run on whatever thread delivered the callback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUserProfile(profile);
                }
            });
        }
    };

    /**
     * Android recreates fragments through a public no-argument constructor, so nothing is passed
     * in here; newInstance is the factory used to create it.
     */
    public MyProfileFragment() {
    }

    public static MyProfileFragment newInstance() {
        MyProfileFragment fragment = new MyProfileFragment();
        return fragment;
    }

    private void showUserProfile(SiteContact profile) {
        // Replaces the profile object that the adapter's listeners edit, so later edits apply to
        // the server's latest copy.
        userProfile = profile;

        // Keep the user manager's copy of the profile current
        UserManager.getInstance().setUserProfile(profile);

        // Update the user's name
        if (!TextUtils.isEmpty(profile.getFirstName()) || !TextUtils.isEmpty(profile.getLastName())) {
            // With first name "Ann" and an empty last name the label reads "Ann " with a trailing
            // space; if both parts are empty the previous label text stays.
            nameLabel.setText(profile.getFirstName() + " " + profile.getLastName());
        }

        // Refresh the list of user details
        adapter.buildItems(getContext(), profile);
        // buildItems only refills the adapter's lists, so without this notification the ListView
        // keeps drawing the old rows.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; a failed cast is rethrown with the
            // context's description so the message names the host that lacks it.
            interactionListener = (OnMyProfileFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Logs the event and returns false, leaving back handling to its caller; this screen has
        // no back behaviour of its own.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Get the user profile interface
        userProfileService = ChannelRegistry.getSmpProtocol();

        // Get the user profile
        if (SiteManager.getInstance().getFavoriteSite() == null) {
            // When no favourite site is set, site index 0 is requested from SiteManager before the
            // cached profile is read; the result of getSite is not used here.
            SiteManager.getInstance().getSite(0);
        }
        // May be null before the first server reply; onCreateView and the adapter both handle a
        // null profile by showing hints and defaults.
        userProfile = UserManager.getInstance().getUserProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);

        // Set up the label for the user's name
        nameLabel = view.findViewById(R.id.lbl_my_name);
        // Unlike showUserProfile, this sets the cached name even when both parts are empty, which
        // leaves a single space in the label.
        if (userProfile != null) {
            nameLabel.setText(userProfile.getFirstName() + " " + userProfile.getLastName());
        }
        nameLabel.setVisibility(View.VISIBLE);

        // Set up the list of menu items for user details
        profileList = view.findViewById(R.id.lv_my_profile);
        // getActivity supplies the context for colours, inflation and the country list, and the
        // adapter builds its rows at once from the cached profile, which may be null.
        adapter = new ProfileAdapter(getActivity(), userProfile);
        profileList.setAdapter(adapter);
        profileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick: position = " + position);
                // The row type, not the position, decides the action, so moving rows in buildItems
                // does not change which tap sends which request code.
                int itemType = adapter.getItemViewType(position);
                switch (itemType) {
                    case ProfileAdapter.TYPE_ITEM_CHANGE_EMAIL:
                        if (interactionListener != null) {
                            // Code 1 is sent for the email row and code 2 for the password row;
                            // the listener is null after onDetach, so both calls are guarded.
                            interactionListener.onMyProfileFragmentInteraction(1);
                        }
                        break;
                    case ProfileAdapter.TYPE_ITEM_CHANGE_PASSWORD:
                        if (interactionListener != null) {
                            interactionListener.onMyProfileFragmentInteraction(2);
                        }
                        break;
                }
            }
        });
        profileList.requestFocus();

        // Return the fragment's view
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that taps after detaching do not call into an activity that is gone; the
        // click handler checks for null.
        interactionListener = null;
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops profile replies from updating views while the
        // fragment is not in the foreground; onResume registers it again.
        SiteManager.getInstance().removeListener(userProfileListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initiate the request for the user's profile
        SiteManager.getInstance().addListener(userProfileListener);
        // The listener is registered before the request so a fast reply is not missed; each resume
        // fetches a fresh profile, and its reply rebuilds the list.
        userProfileService.requestUserProfile(null);
    }

    /**
     * My Profile Fragment.
     * Activity transactions for the interface.
     */
    public interface OnMyProfileFragmentInteractionListener {
        /**
         * Listener for the activity callback.
         *
         * @param request The request being made.
         */
        void onMyProfileFragmentInteraction(int request);
    }

    /**
     * Controlled by the ProfileAdapter for the viewHolder
     */
    class ProfileViewHolder {
        /**
         * One holder per inflated row, stored as the row view's tag so recycled rows skip the
         * findViewById lookups; every row carries all controls, and getView hides the ones its
         * type does not use.
         */
        LinearLayout rowLayout;
        TextView nameText;
        TextView subtextView;       // A spot to put some subtext for the account name
        EditText editText;          // An edit text field
        ImageView iconView;         // An icon or inset view to describe the row
        Spinner spinner;            // Country and state selection
        /**
         * Replaced on each bind of an editable row; the previous one is removed first so a
         * recycled field never carries watchers for several positions.
         */
        TextWatcher hintWatcher;    // The hint watcher on the edit text field
        /**
         * Only set on the zip row when the country is the US, Canada or empty; cleared on each zip
         * bind before the country rules are applied again.
         */
        TextWatcher zipWatcher;     // The zip format watcher on the edit text field
        /**
         * Captured once at inflation so a zip field that switched to number or text input can be
         * put back to the layout's input type when it is rebound.
         */
        int defaultInputType;       // The edit text field's input type from the layout
    }

    /**
     * This is an adapter for the profile listing user information data.
     */
    private class ProfileAdapter extends BaseAdapter {
        /**
         * All state lives in five parallel lists that buildItems fills in lockstep, so index i in
         * each list describes row i; getCount uses values, and the other lists are read at the
         * same position.
         */
        private LayoutInflater inflater;

        /**
         * One TYPE_ constant per row; getItemViewType, isEnabled, getView and updateProfileField
         * all branch on it.
         */
        private List<Integer> itemTypes = new ArrayList<>();
        /**
         * Shown value per row; the country row holds the selected index as a decimal string rather
         * than a country name, and headers and action rows hold their label text.
         */
        private List<String> values = new ArrayList<>();
        /**
         * Only the change-email row ever has a non-null entry, the account email line when a
         * profile is known.
         */
        private List<String> subtexts = new ArrayList<>();
        /**
         * Null for rows without an editable text, such as headers, spinners and the password row.
         */
        private List<String> hints = new ArrayList<>();
        /**
         * Character limit per row; 0 marks rows that have no free text input.
         */
        private List<Integer> maxLengths = new ArrayList<>();

        /**
         * Pre-Defined Countries and their States.
         */
        private List<String> countries = new ArrayList<>();
        /**
         * Position in countries chosen by UiUtil for this context; it is used when no profile is
         * known and decides between state and province hints and between zip and postal hints.
         */
        private int defaultCountryIndex;
        /**
         * Always 0, so a new country selection starts at the first entry of its state list.
         */
        private int defaultStateIndex = 0;
        /**
         * Mirrors the country spinner; buildItems sets it from the profile and the spinner
         * listener from the user's choice, and new selections are compared against it to skip
         * repeat callbacks.
         */
        private int selectedCountryIndex;
        /**
         * Same role for the state spinner, relative to whichever state array the country selects.
         */
        private int selectedStateIndex;

        // Colors used throughout the adapter
        private int dividerColor;
        /**
         * Transparent; applied to every non-header row so a recycled header row loses its divider
         * background.
         */
        private int backgroundColor;
        private int textColor;
        private int hintColor;

        /**
         * Profile constructor
         * @param context The context for all the inflations
         * @param profile The user profile
         */
        private ProfileAdapter(Context context, SiteContact profile) {
            // The inflater and all four colours are resolved once here, not on each getView.
            inflater = LayoutInflater.from(context);
            dividerColor = ContextCompat.getColor(context, R.color.sub_menu_divider);
            backgroundColor = ContextCompat.getColor(context, android.R.color.transparent);
            textColor = ContextCompat.getColor(context, R.color.sub_menu_text);
            hintColor = ContextCompat.getColor(context, R.color.text_hint);

            // Set up the data for the country and state selection spinner
            countries = Arrays.asList(getResources().getStringArray(R.array.arr_countries));
            // The numeric selectedCountryIndex and the state row's checks for index 0 and 1 both
            // refer to the order of this resource array.
            defaultCountryIndex = UiUtil.getDefaultCountryPosition(context, countries);

            // Now build the information items for the user
            buildItems(context, profile);
        }

        /**
         * Control what item in the profile list is being selected.
         * Section headers are not selectable.
         * @param position The index of the item being selected.
         * @return true if the item is selectable.
         */
        @Override
        public boolean isEnabled(int position) {
            // Headers return false, so the ListView neither highlights them nor passes their
            // clicks to the item listener.
            int type = itemTypes.get(position);
            return type != TYPE_SECTION_HEADER;
        }

        /**
         * Bind the edit text entry information.
         * @param position The index of the item being updated.
         * @param list The profile data fields.
         * @param view The edit text field.
         */
        private void bindEditableField(int position, List<String> list, TextView view) {
            // A null or empty value shows the row's hint in the hint colour; any other value is
            // set as text in the text colour.
            if (TextUtils.isEmpty(list.get(position))) {
                view.setHint(hints.get(position));
                view.setHintTextColor(hintColor);
            } else {
                view.setText(list.get(position));
                view.setTextColor(textColor);
                if (view instanceof EditText) {
                    // The cursor moves to the end only when the value is shorter than the row's
                    // limit; a 12-character city under the limit of 50 puts the cursor at 12.
                    if (list.get(position).length() < maxLengths.get(position)) {
                        ((EditText)view).setSelection(view.getText().length());
                    }
                }
            }
        }

        /**
         * Set the visibility of the subviews within the row view.
         * @param holder The view holder with all the controls.
         * @param showRow Linear layout container.
         * @param showSubtext Text field for subtext.
         * @param showEditText EditText field for user input.
         * @param showIcon Icon for indicator.
         * @param showSpinner Spinner for bulleted lists.
         */
        private void setRowVisibility(ProfileViewHolder holder, boolean showRow, boolean showSubtext,
                                      boolean showEditText, boolean showIcon, boolean showSpinner) {
            // The row flag controls the name label and its container together; the other flags
            // each control one control.
            if (showRow) {
                holder.rowLayout.setVisibility(View.VISIBLE);
                holder.nameText.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setVisibility(View.GONE);
                holder.rowLayout.setVisibility(View.GONE);
            }
            if (showSubtext) {
                holder.subtextView.setVisibility(View.VISIBLE);
            } else {
                holder.subtextView.setVisibility(View.GONE);
            }
            if (showEditText) {
                holder.editText.setVisibility(View.VISIBLE);
            } else {
                holder.editText.setVisibility(View.GONE);
            }
            if (showIcon) {
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the indicator's space, so rows with and without
                // an icon lay out their text the same way.
                holder.iconView.setVisibility(View.INVISIBLE);
            }
            if (showSpinner) {
                holder.spinner.setVisibility(View.VISIBLE);
            } else {
                holder.spinner.setVisibility(View.GONE);
            }
        }

        /**
         * Perform an update of a profile field to the server.
         * @param position The index of the field being edited.
         * @param text The value to be set for the field.
         */
        private void updateProfileField(int position, String text) {
            // Takes a row position, not a type; the spinner and date listeners pass
            // TYPE_ITEM_BIRTH_DATE, TYPE_ITEM_COUNTRY, TYPE_ITEM_STATE and TYPE_ITEM_ZIP directly,
            // which works because buildItems puts those rows at positions 3, 4, 7 and 8, the same
            // as those constants' values. Changing the row order in buildItems would send those
            // values to other rows.
            String firstName;
            String lastName;
            String fullName;

            Log.d(TAG, "updateUserProfile: position: " + position +
                    " text: '" + text + "'");

            // Edits made before any profile is known are dropped, and the values list is left
            // unchanged as well.
            if (userProfile == null) {
                Log.d(TAG, "updateUserProfile: discarding edit as mUserProfile is null");
                return;
            }
            int itemType = itemTypes.get(position);
            switch (itemType) {
                case TYPE_ITEM_NAME_FIRST:
                    userProfile.setFirstName(text);
                    break;
                case TYPE_ITEM_NAME_LAST:
                    userProfile.setLastName(text);
                    break;
                case TYPE_ITEM_BIRTH_DATE:
                    userProfile.setExtra(text);
                    break;
                case TYPE_ITEM_COUNTRY:
                    // For the country row the text is a spinner index as a string, so "4" stores
                    // the name found at countries.get(4).
                    userProfile.setCountry(countries.get(Integer.parseInt(text)));
                    break;
                case TYPE_ITEM_ADDRESS:
                    userProfile.setAddress(text);
                    break;
                case TYPE_ITEM_CITY:
                    userProfile.setCity(text);
                    break;
                case TYPE_ITEM_STATE:
                    userProfile.setState(text);
                    break;
                // The check groups as (United States and length not 5) or (Canada and length not
                // 6): "1234" with United States clears the zip, "A1B2C3" with Canada keeps it, and
                // a zip of any length is kept for other countries.
                case TYPE_ITEM_ZIP:
                    // Discard a zip code of the wrong length for the country
                    if (userProfile.getCountry().equalsIgnoreCase("United States") &&
                            text.length() != 5 ||
                            userProfile.getCountry().equalsIgnoreCase("Canada") &&
                                    text.length() != 6) {
                        // The text is blanked too, so the shown value and the profile agree.
                        userProfile.setZip("");
                        text = "";
                    } else {
                        userProfile.setZip(text);
                    }
                    break;
            }

            // Make sure the display is updated immediately
            values.set(position, text);

            // Ensure the name is still together
            firstName = userProfile.getFirstName();
            lastName = userProfile.getLastName();
            fullName = "";
            // Joins the parts with one space only when both exist: "Ann" and "Lee" give "Ann Lee",
            // "Ann" and "" give "Ann", "" and "Lee" give "Lee"; two empty parts skip loadFrom.
            if (!firstName.isEmpty()) {
                fullName += firstName;
                if (!lastName.isEmpty()) {
                    fullName += " ";
                }
            }
            if (!lastName.isEmpty()) {
                fullName += lastName;
            }
            if (!fullName.isEmpty()) {
                userProfile.loadFrom(fullName);
            }

            // Update the value on the server
            UserManager.getInstance().setUserProfile(userProfile);
            // The whole profile is sent after each single-field edit, and UserManager's copy is
            // set before the server request so other users of UserManager see the change.
            userProfileService.updateUserProfile(userProfile);
        }

        @Override
        public int getCount() {
            // Twelve after every buildItems call, since it adds exactly twelve rows.
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids; buildItems always puts rows in the same order.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Eleven types, numbered 0 to 10, give the ListView a separate recycle pool per type,
            // so the convertView passed to getView was last bound for a row of the same type.
            return TYPE_ITEM_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return itemTypes.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProfileViewHolder holder;
            View view = convertView;
            int itemType;

            // New rows get a holder cached in the view's tag and recycled rows reuse it, so each
            // branch below has to reset whatever an earlier binding of the same type changed.
            if (view == null) {
                // Inflate the view
                view = inflater.inflate(R.layout.my_profile_list_item, null);

                // Fill the view holder with the appropriate pointers to the elements
                holder = new ProfileViewHolder();
                holder.rowLayout = view.findViewById(R.id.ll_name);
                holder.nameText = view.findViewById(R.id.lbl_name);
                holder.subtextView = view.findViewById(R.id.lbl_subtext);
                holder.editText = view.findViewById(R.id.txt_name);
                holder.iconView = view.findViewById(R.id.iv_indicator);
                holder.spinner = view.findViewById(R.id.sp_spinner);
                // Read right after inflation, before any zip binding changes it, so it holds the
                // layout's own input type.
                holder.defaultInputType = holder.editText.getInputType();

                // Associate the holder to the view
                view.setTag(holder);
            } else {
                holder = (ProfileViewHolder)view.getTag();
            }

            itemType = getItemViewType(position);
            switch (itemType) {
                case TYPE_SECTION_HEADER:
                    setRowVisibility(holder, true, false, false,
                            false, false);
                    // Headers show only the label on the divider colour; isEnabled blocks their
                    // clicks.
                    holder.nameText.setText(values.get(position));
                    view.setBackgroundColor(dividerColor);
                    break;
                case TYPE_ITEM_BIRTH_DATE:
                    // The birth date is shown in the plain label rather than the EditText, so it
                    // cannot be typed; a tap opens a date picker instead.
                    bindEditableField(position, values, holder.nameText);
                    setRowVisibility(holder, true, false, false, false, false);
                    view.setBackgroundColor(backgroundColor);
                    holder.nameText.setClickable(true);
                    holder.nameText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "onClick: Birth Date");
                            // The picker opens on today's month and day twenty years back, and
                            // setMaxDate below keeps future dates from being picked.
                            Calendar calendar = Calendar.getInstance();
                            int defaultAge = 20;
                            int year = calendar.get(Calendar.YEAR) - defaultAge;
                            int month = calendar.get(Calendar.MONTH);
                            int day = calendar.get(Calendar.DAY_OF_MONTH);
                            // ContextThemeWrapper applies DialogTheme to the dialog, and a new
                            // BirthDateListener writes the chosen date back to row 3.
                            DatePickerDialog datePickerDialog = new DatePickerDialog(
                                    new ContextThemeWrapper(getActivity(),
                                            R.style.DialogTheme), new BirthDateListener(),
                                    year, month, day);
                            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                            datePickerDialog.show();
                        }
                    });
                    break;
                case TYPE_ITEM_COUNTRY:
                    setRowVisibility(holder, false, false, false, false,
                            true);
                    view.setBackgroundColor(backgroundColor);
                    // A new adapter over the shared countries list is built on every bind of the
                    // country row.
                    final ArrayAdapter<String> countryAdapter
                            = new ArrayAdapter<>(getContext(),
                            R.layout.spinner_item_sub_menu, countries);
                    holder.spinner.setAdapter(countryAdapter);
                    // The selection takes effect at once (not at the next layout), so a selection
                    // callback still pending from an earlier binding reads this one.
                    if (values.get(position) == null) {
                        holder.spinner.setSelection(defaultCountryIndex, false);
                    } else {
                        holder.spinner.setSelection(selectedCountryIndex, false);
                    }
                    // This listener replaces any earlier one on the recycled spinner, so only the
                    // latest binding reacts to selections.
                    holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Log.d(TAG, "onItemSelected position = " + position);
                            // Perform some checks
                            if (position >= countries.size()) {
                                // Ignores positions past the end of countries, so the lookups
                                // below stay in range.
                                return;
                            }

                            // Saved so it can still be compared with the default after
                            // selectedCountryIndex is overwritten below.
                            int lastCountrySelection = selectedCountryIndex;
                            // The selection made during binding fires this callback with the
                            // current index, so comparing against selectedCountryIndex skips it
                            // and only user changes are written.
                            if (position != selectedCountryIndex) {
                                String[] states = null;

                                // Set the new country selection
                                selectedCountryIndex = position;
                                // Row 4 is the country row; the profile stores the country by
                                // name, taken from countries at this index.
                                updateProfileField(TYPE_ITEM_COUNTRY,
                                        String.valueOf(selectedCountryIndex));

                                // The country is matched by name; the new state is the first entry
                                // of the US or Canada list, or empty for any other country.
                                if (countries.get(selectedCountryIndex).equalsIgnoreCase("United States")) {
                                    states = getResources().getStringArray(R.array.arr_usa_states);
                                } else if (countries.get(selectedCountryIndex).equalsIgnoreCase("Canada")) {
                                    states = getResources().getStringArray(R.array.arr_canada_states);
                                }
                                if (states != null && states.length > 0) {
                                    updateProfileField(TYPE_ITEM_STATE, states[defaultStateIndex]);
                                } else{
                                    updateProfileField(TYPE_ITEM_STATE, "");
                                }

                                // This blanks the zip on the server, displaying the hint until the zip is entered
                                updateProfileField(TYPE_ITEM_ZIP, "");

                                // Change in selection will force a change of the hints
                                if (lastCountrySelection == defaultCountryIndex
                                        || position == defaultCountryIndex) {
                                    // Get the focus away from the spinner so it does not refresh with previous data
                                    view.clearFocus();
                                    // buildItems also resets selectedCountryIndex and
                                    // selectedStateIndex from the updated profile.
                                    buildItems(getFragment().getContext(), userProfile);
                                }

                                // Switching country list means reset state selection
                                selectedStateIndex = defaultStateIndex;
                                // Set after any rebuild so the state spinner starts at the first
                                // entry; notifyDataSetChanged rebinds the state row with the new
                                // list.
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Nothing for now
                        }
                    });
                    break;
                case TYPE_ITEM_STATE:

                    // Hide the subviews
                    setRowVisibility(holder, false, false, false,
                            false, true);
                    view.setBackgroundColor(backgroundColor);

                    // Load the appropriate state list
                    String[] states = null;
                    // The state list is chosen by countries index: 0 loads the Canada array and 1
                    // the USA array; for any other index the whole state row is hidden.
                    if (selectedCountryIndex == 0) {                // Canada
                        states = getResources().getStringArray(R.array.arr_canada_states);
                    } else if (selectedCountryIndex == 1) {         // USA
                        states = getResources().getStringArray(R.array.arr_usa_states);
                    }
                    if (states == null) {
                        setRowVisibility(holder, false, false, false,
                                false, false);
                        break;
                    }

                    // Adapt the spinner and set up the appropriate entry
                    final ArrayAdapter<String> stateAdapter
                            = new ArrayAdapter<>(getContext(), R.layout.spinner_item_sub_menu,
                            states);
                    holder.spinner.setAdapter(stateAdapter);
                    // The stored value is null only when no profile was known; the spinner then
                    // keeps the adapter's first entry.
                    if (values.get(position) != null) {
                        holder.spinner.setSelection(selectedStateIndex, false);
                    }
                    holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Log.d(TAG, "onItemSelected position = " + position);
                            // As with countries, the selection callback fired during binding
                            // carries selectedStateIndex and is skipped.
                            if (position != selectedStateIndex) {
                                selectedStateIndex = position;
                                updateProfileField(TYPE_ITEM_STATE, stateAdapter.getItem(position));

                                // Get the focus away from the spinner so it does not refresh with previous data
                                view.clearFocus();
                                // The rebuild recomputes selectedStateIndex from the stored state
                                // name through UiUtil, and then every row is redrawn.
                                buildItems(getFragment().getContext(), userProfile);
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Nothing for now
                        }
                    });
                    break;
                case TYPE_ITEM_CHANGE_EMAIL:
                    // The label is fixed text; the subtext shows the account email line, or the
                    // email hint when no profile was known.
                    holder.nameText.setText(values.get(position));
                    bindEditableField(position, subtexts, holder.subtextView);
                    setRowVisibility(holder, true, true, false, true,
                            false);
                    // Top and bottom padding are set to zero so the label and the subtext sit
                    // close together.
                    holder.nameText.setPadding(holder.nameText.getPaddingLeft(),
                            0, holder.nameText.getPaddingRight(), 0);
                    view.setBackgroundColor(backgroundColor);
                    break;
                case TYPE_ITEM_CHANGE_PASSWORD:
                    // Label and indicator only; the click listener set in onCreateView handles the
                    // tap.
                    holder.nameText.setText(values.get(position));
                    setRowVisibility(holder, true, false, false, true,
                            false);
                    view.setBackgroundColor(backgroundColor);
                    break;
                default:
                    // Reached by the first name, last name, address, city and zip rows, all of
                    // which are bound to the EditText.
                    bindEditableField(position, values, holder.editText);
                    setRowVisibility(holder, false, false, true, false,
                            false);
                    view.setBackgroundColor(backgroundColor);
                    // Without removing the old watcher, a recycled field would keep hint watchers
                    // bound to earlier positions.
                    if (holder.hintWatcher != null) {
                        holder.editText.removeTextChangedListener(holder.hintWatcher);
                    }
                    holder.hintWatcher = new ProfileHintWatcher(holder.editText, position);
                    holder.editText.addTextChangedListener(holder.hintWatcher);
                    // The position is stored on the field so the editor and focus listeners read
                    // the row index from the view when they fire, not from the binding that
                    // created them.
                    holder.editText.setTag(position);

                    // Set the appropriate limits
                    Log.d(TAG, "Setting limit: " + position + " to: " + maxLengths.get(position));
                    // Replaces any filters, including zip filters from an earlier binding, with
                    // the row's limit, such as 50 for a city or 20 for a zip; the zip branch below
                    // replaces this again for the US and Canada.
                    holder.editText.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(maxLengths.get(position))});

                    // Catch some edit events
                    final int lastItemType = itemType;
                    // On the Done key the trimmed text is compared with the stored value; changed
                    // text is saved unless it would empty a first or last name, in which case the
                    // previous text is put back and the keyboard stays open.
                    holder.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                String newText = v.getText().toString().trim();
                                final int index = (int) v.getTag();
                                if (!newText.equals(values.get(index))) {
                                    String lastText = values.get(index);
                                    int itemType = itemTypes.get(index);
                                    if ((itemType == TYPE_ITEM_NAME_FIRST
                                            || itemType == TYPE_ITEM_NAME_LAST)
                                            && TextUtils.isEmpty(newText)) {
                                        // Do not allow an empty user name
                                        v.setText(lastText);
                                    } else {
                                        // Apply the change to the profile
                                        updateProfileField(index, newText);
                                        if (userProfile != null) {
                                            nameLabel.setText(userProfile.getFirstName()
                                                    + " " + userProfile.getLastName());
                                        }
                                        UiUtil.hideKeyboard(getContext());
                                        v.clearFocus();
                                    }
                                } else {
                                    // Ignore the edit as there was no change to the data
                                    UiUtil.hideKeyboard(getContext());
                                    v.clearFocus();
                                }
                            }
                            // Returns false, so the TextView's own handling of the IME action
                            // still runs.
                            return false;
                        }
                    });
                    // Losing focus saves the text the same way as Done, so moving to another row
                    // also keeps the edit; unlike Done, it does not hide the keyboard.
                    holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (!hasFocus) {
                                EditText textView = (EditText)view;
                                String newText = textView.getText().toString().trim();
                                final int index = (int) view.getTag();
                                String lastText = values.get(index);
                                if (!newText.equals(lastText)) {
                                    int itemType = itemTypes.get(index);
                                    if ((itemType == TYPE_ITEM_NAME_FIRST
                                            || itemType == TYPE_ITEM_NAME_LAST)
                                            && TextUtils.isEmpty(newText)) {
                                        // Do not allow an empty user name
                                        textView.setText(lastText);
                                    } else {
                                        // Apply the change to the profile
                                        updateProfileField(index, newText);
                                        if (userProfile != null) {
                                            nameLabel.setText(userProfile.getFirstName()
                                                    + " " + userProfile.getLastName());
                                        }
                                    }
                                }
                            }
                        }
                    });
                    // newType is this row's type, so only the zip row reaches the country-specific
                    // rules.
                    int newType = lastItemType;
                    if (newType == TYPE_ITEM_ZIP) {
                        // Restrict the zip code entry to the selected country's format

                        if (userProfile != null) {
                            // A recycled zip field drops the previous country's watcher, input
                            // type and error before the new rules apply; a country with no special
                            // rules keeps only the plain length filter set above.
                            if (holder.zipWatcher != null) {
                                holder.editText.removeTextChangedListener(holder.zipWatcher);
                                holder.zipWatcher = null;
                            }
                            holder.editText.setInputType(holder.defaultInputType);
                            holder.editText.setError(null);

                            // Modify the zip field if the US or Canada region is selected
                            if (userProfile.getCountry().equalsIgnoreCase("") ||
                                    userProfile.getCountry().equalsIgnoreCase("United States")) {
                                // An empty country is treated like the United States: at most 5
                                // characters, digits only, with a numeric keyboard.
                                InputFilter[] filterArray = new InputFilter[2];
                                filterArray[0] = new InputFilter.LengthFilter(5);
                                filterArray[1] = new InputFilter() {
                                    @Override
                                    public CharSequence filter(CharSequence source, int start, int end,
                                                               Spanned dest, int dstart, int dend) {
                                        // If any inserted character is not a digit the whole
                                        // insertion is rejected by returning an empty string, so
                                        // pasting "12a4" inserts nothing; returning null keeps the
                                        // input as typed.
                                        for (int i = start; i < end; i++) {
                                            if (!Character.isDigit(source.charAt(i))) {
                                                return "";
                                            }
                                        }
                                        return null;
                                    }
                                };
                                holder.editText.setFilters(filterArray);
                                holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                holder.zipWatcher = new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                                  int after) {
                                    }
                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before,
                                                              int count) {
                                        // The error shows while the field holds 1 to 4 digits and
                                        // clears at 0 or 5; updateProfileField still blanks a US
                                        // zip of the wrong length when it is saved.
                                        if (s.length() > 0 && s.length() != 5) {
                                            holder.editText.setError(getString(R.string.val_err_usa_zip));
                                        } else {
                                            holder.editText.setError(null);
                                        }
                                    }
                                    @Override
                                    public void afterTextChanged(Editable s) {
                                    }
                                };
                                holder.editText.addTextChangedListener(holder.zipWatcher);
                            } else if (userProfile.getCountry().equalsIgnoreCase("Canada")) {
                                InputFilter[] filterArray = new InputFilter[3];
                                filterArray[0] = new InputFilter.LengthFilter(6);
                                // AllCaps upper-cases letters before the letter-or-digit check
                                // runs; the length limit is 6.
                                filterArray[1] = new InputFilter.AllCaps();
                                filterArray[2] = new InputFilter() {
                                    @Override
                                    public CharSequence filter(CharSequence source, int start, int end,
                                                               Spanned dest, int dstart, int dend) {
                                        for (int i = start; i < end; i++) {
                                            if (!Character.isDigit(source.charAt(i)) &&
                                                    !Character.isAlphabetic(source.charAt(i))) {
                                                return "";
                                            }
                                        }
                                        return null;
                                    }
                                };
                                holder.editText.setFilters(filterArray);
                                holder.editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                holder.zipWatcher = new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                                  int after) {
                                    }
                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before,
                                                              int count) {
                                        // Same rule as for the US but with a length of 6, so
                                        // "A1B2" shows the error and "A1B2C3" clears it.
                                        if (s.length() > 0 && s.length() != 6) {
                                            holder.editText.setError(getString(R.string.val_err_canada_zip));
                                        } else {
                                            holder.editText.setError(null);
                                        }
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                    }
                                };
                                holder.editText.addTextChangedListener(holder.zipWatcher);
                            }
                            // Setting the stored value again after the filters and watcher are
                            // attached runs it through the new filters and the watcher, so a
                            // stored value of the wrong length shows its error at once.
                            holder.editText.setText(values.get(position));
                        }
                    }
                    break;
            }
            return view;
        }

        /**
         * Build the data for all the items in the list view.
         * @param context The context being used for the build
         * @param profile The user profile
         */
        private void buildItems(Context context, SiteContact profile) {
            // Start the list anew
            itemTypes.clear();
            // Clears and refills all five lists with exactly twelve rows in fixed order, adding
            // one entry to every list per row so the indices stay aligned; with a null profile
            // every field value is null and the hints show. It also recomputes
            // selectedCountryIndex and selectedStateIndex, which the spinners then select.
            values.clear();
            subtexts.clear();
            hints.clear();
            maxLengths.clear();

            // Add the data for a My Information Header
            itemTypes.add(TYPE_SECTION_HEADER);
            // Headers keep their title in values, which getView shows as the row label.
            values.add(context.getString(R.string.my_profile_info));
            subtexts.add(null);
            hints.add(null);
            maxLengths.add(0);

            // Add the data for a First Name record
            itemTypes.add(TYPE_ITEM_NAME_FIRST);
            if (profile == null) {
                values.add(null);
            } else {
                values.add(profile.getFirstName());
            }
            subtexts.add(null);
            hints.add(context.getString(R.string.first_name));
            maxLengths.add(50);

            // Add the data for a Last Name record
            itemTypes.add(TYPE_ITEM_NAME_LAST);
            if (profile == null) {
                values.add(null);
            } else {
                values.add(profile.getLastName());
            }
            subtexts.add(null);
            hints.add(context.getString(R.string.last_name));
            maxLengths.add(50);

            // Add the data for Birthdate record
            itemTypes.add(TYPE_ITEM_BIRTH_DATE);
            if (profile == null) {
                values.add(null);
            } else {
                values.add(profile.getExtra());
            }
            subtexts.add(null);
            hints.add(context.getString(R.string.birth_date));
            maxLengths.add(20);

            // Add the data for a Country record
            itemTypes.add(TYPE_ITEM_COUNTRY);
            if (profile == null) {
                // Without a profile the default country is selected; otherwise UiUtil finds the
                // profile's country in the list and falls back to the default.
                selectedCountryIndex = defaultCountryIndex;
            } else {
                selectedCountryIndex = UiUtil.getCountryPosition(context,
                        profile.getCountry(), countries, defaultCountryIndex);
            }
            // The country value is the index as a string, never null, so updateProfileField can
            // parse it back into a position.
            values.add(String.valueOf(selectedCountryIndex));
            subtexts.add(null);
            hints.add(null);
            maxLengths.add(0);

            // Add the data for Address record
            itemTypes.add(TYPE_ITEM_ADDRESS);
            if (profile == null) {
                values.add(null);
            } else {
                values.add(profile.getAddress());
            }
            subtexts.add(null);
            hints.add(context.getString(R.string.address));
            maxLengths.add(100);

            // Add the data for City record
            itemTypes.add(TYPE_ITEM_CITY);
            if (profile == null) {
                values.add(null);
            } else {
                values.add(profile.getCity());
            }
            subtexts.add(null);
            hints.add(context.getString(R.string.city));
            maxLengths.add(50);

            // Add the data for a State and Zip record
            itemTypes.add(TYPE_ITEM_STATE);
            if (profile == null) {
                selectedStateIndex = defaultStateIndex;
                values.add(null);
                subtexts.add(null);
            } else {
                String state = profile.getState();

                // Fill state field
                String[] states;
                // Any country other than Canada, including one that has no state list, looks the
                // state up in the USA array.
                if (profile.getCountry().equalsIgnoreCase("Canada")) {
                    states = getResources().getStringArray(R.array.arr_canada_states);
                } else {
                    states = getResources().getStringArray(R.array.arr_usa_states);
                }
                // UiUtil maps the state name to its index in that array, falling back to 0.
                selectedStateIndex = UiUtil.getStatePosition(state, states, defaultStateIndex);

                values.add(state);
                subtexts.add(null);
            }

            // Hint for a state or a province, depending on the selected country
            if (selectedCountryIndex == defaultCountryIndex) {
                hints.add(context.getString(R.string.state));
            } else {
                hints.add(context.getString(R.string.province));
            }
            maxLengths.add(50);

            // The zip hint follows the same default-country split as the state hint above.
            itemTypes.add(TYPE_ITEM_ZIP);
            if (profile == null) {
                values.add(null);
            } else {
                values.add(profile.getZip());
            }
            subtexts.add(null);
            if (selectedCountryIndex == defaultCountryIndex) {
                hints.add(context.getString(R.string.zip_code));
            } else {
                hints.add(context.getString(R.string.postal_code));
            }
            maxLengths.add(20);

            // Add the data for a My Account Header
            itemTypes.add(TYPE_SECTION_HEADER);
            values.add(context.getString(R.string.account));
            subtexts.add(null);
            hints.add(null);
            maxLengths.add(0);

            // Add the data for a Change Email record
            itemTypes.add(TYPE_ITEM_CHANGE_EMAIL);
            values.add(context.getString(R.string.change_email));
            if (profile == null) {
                subtexts.add(null);
            } else {
                // The subtext formats the account_with_email string with the profile's email;
                // without a profile the row falls back to the hint in getView.
                subtexts.add(context.getString(R.string.account_with_email, profile.getEmail()));
            }
            hints.add(context.getString(R.string.hint_email_address));
            maxLengths.add(0);

            // Add the data for a Change Password record
            itemTypes.add(TYPE_ITEM_CHANGE_PASSWORD);
            values.add(context.getString(R.string.change_password));
            subtexts.add(null);
            hints.add(null);
            maxLengths.add(0);
        }

        /**
         * A class to automatically handle the catching of the field text changes.
         * To display the hint if the new text is empty.
         */
        private class ProfileHintWatcher implements TextWatcher {
            /**
             * Shows the hint again whenever its field becomes empty; the position is fixed at
             * creation, which is why getView replaces the watcher on each bind.
             */
            private EditText editText;
            private int position;

            /**
             * Allocate the text watcher.
             * @param editText The edit text field.
             * @param position The position of the text field.
             */
            private ProfileHintWatcher(EditText editText, int position) {
                this.editText = editText;
                this.position = position;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    editText.setHint(hints.get(position));
                    editText.setHintTextColor(hintColor);
                }
            }
        }

        /**
         * Get the outer profile fragment.
         * @return The profile fragment.
         */
        final MyProfileFragment getFragment() {
            // Lets the anonymous listeners inside the adapter reach the fragment and its context,
            // since this inside them names the listener itself.
            return MyProfileFragment.this;
        }

        /**
         * The handler for the birth date.
         * To ensure the parent is called when the date is set.
         */
        class BirthDateListener implements DatePickerDialog.OnDateSetListener {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Log.d(TAG, "onDateSet - year:" + year + " month:" + (month + 1) + " day:" + dayOfMonth);
                // DatePicker months run from 0 to 11, so one is added: month index 2 and day 5
                // give "3/5/" followed by the year, stored in row 3.
                updateProfileField(TYPE_ITEM_BIRTH_DATE,
                        (month + 1) + "/" + dayOfMonth + "/" + year);
                // Redraws the birth date label with the newly stored string.
                notifyDataSetChanged();
            }
        }

        // The different types of items to be displayed
        private static final int TYPE_SECTION_HEADER = 0;
        /**
         * These values are also the row positions for the birth date, country, state and zip rows,
         * and all eleven must stay within 0 to 10 to match getViewTypeCount.
         */
        private static final int TYPE_ITEM_NAME_FIRST = 1;
        private static final int TYPE_ITEM_NAME_LAST = 2;
        private static final int TYPE_ITEM_BIRTH_DATE = 3;
        private static final int TYPE_ITEM_COUNTRY = 4;
        private static final int TYPE_ITEM_ADDRESS = 5;
        private static final int TYPE_ITEM_CITY = 6;
        private static final int TYPE_ITEM_STATE = 7;
        private static final int TYPE_ITEM_ZIP = 8;
        private static final int TYPE_ITEM_CHANGE_EMAIL = 9;
        private static final int TYPE_ITEM_CHANGE_PASSWORD = 10;

        // The total number of view types for the list view
        private static final int TYPE_ITEM_COUNT = 11;

    }
}
