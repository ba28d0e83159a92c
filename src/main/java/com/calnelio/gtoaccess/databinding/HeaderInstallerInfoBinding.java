/*
 * Holds typed references to the views of the header_installer_info layout: the back and next
 * containers and the title label. It is used on its own through the inflate and bind overloads, or
 * as the included header of the installer-info form, where ViewDataBinding fills the fields
 * through the protected constructor.
 */
package com.calnelio.gtoaccess.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.linearproaccess.smartcontrol.R;

public abstract class HeaderInstallerInfoBinding extends ViewDataBinding {
  /**
   * Back and next are LinearLayout containers, so a click handler goes on the whole container.
   */
  @NonNull
  public final LinearLayout btnBack;

  @NonNull
  public final LinearLayout btnNext;

  @NonNull
  public final TextView lblTitle;

  protected HeaderInstallerInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout btnBack, LinearLayout btnNext, TextView lblTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnBack = btnBack;
    this.btnNext = btnNext;
    this.lblTitle = lblTitle;
  }

  @NonNull
  public static HeaderInstallerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static HeaderInstallerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Each inflate overload ends here or in the two-argument form below, and the layout id decides
    // which concrete binding ViewDataBinding creates.
    return ViewDataBinding.<HeaderInstallerInfoBinding>inflateInternal(inflater, R.layout.header_installer_info, root, attachToRoot, component);
  }

  @NonNull
  public static HeaderInstallerInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static HeaderInstallerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<HeaderInstallerInfoBinding>inflateInternal(inflater, R.layout.header_installer_info, null, false, component);
  }

  public static HeaderInstallerInfoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static HeaderInstallerInfoBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must have been inflated from header_installer_info.
    return (HeaderInstallerInfoBinding)bind(component, view, R.layout.header_installer_info);
  }
}
