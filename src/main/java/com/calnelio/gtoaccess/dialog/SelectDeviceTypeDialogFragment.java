/*
 * Shows a titled list of device types for one grid cell and passes the picked type to the host
 * activity. newInstance puts the gate flag and cell index into the arguments, and onCreate reads
 * them back. onCreateDialog then picks GATE_TYPES or AUX_TYPES together with the matching string
 * array, so a tapped row's index maps straight to an enum value. The host is bound as the listener
 * in onAttach and cleared in onDetach, and onStart recolours the cancel button once the dialog is
 * showing.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.calnelio.gtoaccess.view.CellView;
import com.linearproaccess.smartcontrol.R;

/**
 * Dialog fragment listing the device types a cell can be shown as: the gate types for a gate,
 * else the outlet and aux types. The chosen type is reported with the cell index.
 */
public class SelectDeviceTypeDialogFragment extends DialogFragment {
    /**
     * Argument keys shared by newInstance and onCreate; both must use the same strings, or the
     * values read back fall to false and 0.
     */
    private static final String ARG_IS_GATE = "is_gate";
    private static final String ARG_CELL_INDEX = "cell_index";

    /** In the order of the string arrays arr_gate_device_types and arr_aux_device_types. */
    private static final CellView.DeviceType[] GATE_TYPES = {
            CellView.DeviceType.GATE, CellView.DeviceType.SWING_GATE, CellView.DeviceType.DUAL_SWING_GATE };
    /**
     * The length and order of each array must match its string array, because the tapped row's
     * index picks the entry; a string array with more rows would throw
     * ArrayIndexOutOfBoundsException on the extra rows.
     */
    private static final CellView.DeviceType[] AUX_TYPES = {
            CellView.DeviceType.OUTLET, CellView.DeviceType.AUX_SWING, CellView.DeviceType.AUX_DUAL_SWING };

    /**
     * Set only while attached to a host and null after onDetach, so a click then reports nothing.
     */
    private OnFragmentInteractionListener mListener;
    private boolean mIsGate;
    private int mCellIndex;

    /**
     * Kept so onStart can reach the negative button of the dialog built here.
     */
    private AlertDialog mDialog;

    public SelectDeviceTypeDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this rather than the constructor, because the values travel in the arguments bundle that
     * the framework keeps when it recreates the fragment; for example, newInstance(true, 3) reads
     * back as a gate dialog for cell 3.
     */
    public static SelectDeviceTypeDialogFragment newInstance(boolean isGate, int cellIndex) {
        SelectDeviceTypeDialogFragment fragment = new SelectDeviceTypeDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_GATE, isGate);
        args.putInt(ARG_CELL_INDEX, cellIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; any other host fails here with a
            // ClassCastException that names it.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay at false and 0, so the dialog lists the aux types for
        // cell 0.
        if (getArguments() != null) {
            mIsGate = getArguments().getBoolean(ARG_IS_GATE);
            mCellIndex = getArguments().getInt(ARG_CELL_INDEX);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Chosen once, so the click handler indexes the same array whose labels were shown; with
        // mIsGate true, tapping row 1 reports SWING_GATE.
        final CellView.DeviceType[] types = mIsGate ? GATE_TYPES : AUX_TYPES;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_device_type_title)
                .setItems(mIsGate ? R.array.arr_gate_device_types : R.array.arr_aux_device_types,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed first, then the host gets the type and the cell
                        // index from the arguments.
                        getDialog().dismiss();
                        if (mListener != null) {
                            mListener.onSelectDeviceTypeFragmentInteraction(types[which], mCellIndex);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog, and the host is told nothing.
                        getDialog().dismiss();
                    }
                });

        mDialog = builder.create();
        return mDialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        // super.onStart() shows the dialog, so its button exists only after it.
        super.onStart();
        if (mDialog != null) {
            // Runs only once onCreateDialog has built the dialog, and gives the cancel button the
            // modal button colour.
            mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.modal_button_text));
        }
    }

    public interface OnFragmentInteractionListener {
        void onSelectDeviceTypeFragmentInteraction(CellView.DeviceType deviceType, int position);
    }
}
