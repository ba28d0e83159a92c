/*
 * Concrete binding for the installer-info form. It walks the inflated view tree once, uses the
 * include table and id map below to place each view in a fixed slot, and hands those slots to the
 * parent constructor. No view here gets a value from an expression, so binding work comes down to
 * dirty flags and passing rebinds on to the included header. A header change sets bit 0 of
 * mDirtyFlags, invalidateAll sets bit 1, and executeBindings clears both before it rebinds the
 * header.
 */
package com.calnelio.gtoaccess.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.linearproaccess.smartcontrol.R;

public class FragmentAddInstallerInfoBindingImpl extends FragmentAddInstallerInfoBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Uses ten slots: slot 0 is the root layout, slot 1 the included header, and slots 2 to 9
        // the views with ids below. The same count of 10 goes to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(10);
        sIncludes.setIncludes(0, 
            new String[] {"header_installer_info"},
            new int[] {1},
            new int[] {R.layout.header_installer_info});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.sv_scroll_view, 2);
        sViewsWithIds.put(R.id.txt_installer_name, 3);
        sViewsWithIds.put(R.id.txt_phone, 4);
        sViewsWithIds.put(R.id.ti_email, 5);
        sViewsWithIds.put(R.id.txt_email, 6);
        sViewsWithIds.put(R.id.txt_model, 7);
        sViewsWithIds.put(R.id.ll_error, 8);
        sViewsWithIds.put(R.id.lbl_error, 9);
    }
    @NonNull
    private final LinearLayout mboundView0;

    public FragmentAddInstallerInfoBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns an Object[10] indexed by those slots. The private constructor casts
        // each slot to its field type, so the indexes here and in sViewsWithIds must agree.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private FragmentAddInstallerInfoBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 means the header is the only observed field, with local id 0,
        // which is the case onFieldChange handles.
        super(bindingComponent, root, 1
            , (com.calnelio.gtoaccess.databinding.HeaderInstallerInfoBinding) bindings[1]
            , (android.widget.TextView) bindings[9]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.ScrollView) bindings[2]
            , (com.google.android.material.textfield.TextInputLayout) bindings[5]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[6]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[3]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[7]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[4]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tag the mapping step read from the root layout, and setRootTag then records
        // this binding on the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only bit 1, the full-rebind flag. The header keeps its own flags, so it is
                // invalidated separately.
                mDirtyFlags = 0x2L;
        }
        header.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A pending header rebind makes the whole form pending even when this binding's own flags
        // are zero.
        if (header.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Stores nothing and reports true for any id.
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        header.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeHeader((com.calnelio.gtoaccess.databinding.HeaderInstallerInfoBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeHeader(com.calnelio.gtoaccess.databinding.HeaderInstallerInfoBinding Header, int fieldId) {
        // Field id 0 stands for a change of all fields.
        if (fieldId == 0) {
            synchronized(this) {
                    // Bit 0 marks the header as changed. For example, after a full invalidation
                    // (0x2) and then a header change, the flags read 0x3.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Flags are cleared under the lock before the header rebinds, so a change that lands
            // during executeBindingsOn sets them again and stays pending.
            mDirtyFlags = 0;
        }
        executeBindingsOn(header);
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): header
        flag 1 (0x2L): null
    flag mapping end*/
}
