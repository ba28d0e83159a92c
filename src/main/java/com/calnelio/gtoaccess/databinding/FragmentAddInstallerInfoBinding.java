/*
 * Holds typed references to the views of the installer-info form layout,
 * fragment_add_installer_info: the included header, the name, phone, email and model fields, the
 * email input wrapper, the scroll view, and the error row with its label. A caller gets an
 * instance either by inflating the layout through one of the inflate overloads or by binding a
 * view already inflated from it. Every path ends in ViewDataBinding, which picks the concrete
 * subclass and fills these final fields through the protected constructor.
 */
package com.calnelio.gtoaccess.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputLayout;
import com.linearproaccess.smartcontrol.R;

public abstract class FragmentAddInstallerInfoBinding extends ViewDataBinding {
  /**
   * This is the binding of the included header layout, not a plain view, and its own fields give
   * the back button, the next button and the title.
   */
  @NonNull
  public final HeaderInstallerInfoBinding header;

  @NonNull
  public final TextView lblError;

  @NonNull
  public final LinearLayout llError;

  @NonNull
  public final ScrollView svScrollView;

  @NonNull
  public final TextInputLayout tiEmail;

  @NonNull
  public final AppCompatEditText txtEmail;

  @NonNull
  public final AppCompatEditText txtInstallerName;

  @NonNull
  public final AppCompatEditText txtModel;

  @NonNull
  public final AppCompatEditText txtPhone;

  protected FragmentAddInstallerInfoBinding(Object _bindingComponent, View _root,
      int _localFieldCount, HeaderInstallerInfoBinding header, TextView lblError,
      LinearLayout llError, ScrollView svScrollView, TextInputLayout tiEmail,
      AppCompatEditText txtEmail, AppCompatEditText txtInstallerName, AppCompatEditText txtModel,
      AppCompatEditText txtPhone) {
    super(_bindingComponent, _root, _localFieldCount);
    this.header = header;
    // Registers the header as a child of this binding, so the header's rebind requests are handled
    // through this binding instead of running on their own.
    setContainedBinding(this.header);
    this.lblError = lblError;
    this.llError = llError;
    this.svScrollView = svScrollView;
    this.tiEmail = tiEmail;
    this.txtEmail = txtEmail;
    this.txtInstallerName = txtInstallerName;
    this.txtModel = txtModel;
    this.txtPhone = txtPhone;
  }

  @NonNull
  public static FragmentAddInstallerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAddInstallerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Both three- and four-argument inflate calls meet here. The layout id decides which binding
    // type comes back.
    return ViewDataBinding.<FragmentAddInstallerInfoBinding>inflateInternal(inflater, R.layout.fragment_add_installer_info, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAddInstallerInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAddInstallerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing a null root with attachToRoot false returns a binding whose root view has no parent
    // yet.
    return ViewDataBinding.<FragmentAddInstallerInfoBinding>inflateInternal(inflater, R.layout.fragment_add_installer_info, null, false, component);
  }

  public static FragmentAddInstallerInfoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentAddInstallerInfoBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The view must have been inflated from fragment_add_installer_info for this cast to hold.
    return (FragmentAddInstallerInfoBinding)bind(component, view, R.layout.fragment_add_installer_info);
  }
}
