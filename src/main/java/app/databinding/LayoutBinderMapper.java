/*
 * Maps layout resource ids to data-binding classes for two layouts, checking each root view's tag
 * before building a binding. A static table turns a layout id into a small internal code.
 * getDataBinder() looks that code up, checks that the view's tag equals the layout's expected tag
 * string, and builds the matching binding class. collectDependencies() adds the library's
 * base-adapters mapper.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.calnelio.gtoaccess.databinding.FragmentAddInstallerInfoBindingImpl;
import com.calnelio.gtoaccess.databinding.HeaderInstallerInfoBindingImpl;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class LayoutBinderMapper extends DataBinderMapper {
    /**
     * Keys are layout resource ids and values are the internal codes 1 and 2. A missing key reads
     * back as 0, which both lookups treat as an unknown layout.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(2);

    static {
        layoutIds.put(R.layout.fragment_add_installer_info, 1);
        layoutIds.put(R.layout.header_installer_info, 2);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        List<DataBinderMapper> arrayList = new ArrayList<>(1);
        // Returns a one-element list that holds only the base-adapters mapper.
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int i) {
        // Example: R.layout.header_installer_info yields 2, so only the tag
        // "layout/header_installer_info_0" is accepted. An unlisted layout yields 0 and falls
        // through to null.
        int i2 = layoutIds.get(i);
        if (i2 > 0) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            } else if (i2 == 1) {
                if ("layout/fragment_add_installer_info_0".equals(tag)) {
                    return new FragmentAddInstallerInfoBindingImpl(component, view);
                }
                throw new IllegalArgumentException("The tag for fragment_add_installer_info is invalid. Received: " + tag);
            } else if (i2 == 2) {
                if ("layout/header_installer_info_0".equals(tag)) {
                    return new HeaderInstallerInfoBindingImpl(component, view);
                }
                throw new IllegalArgumentException("The tag for header_installer_info is invalid. Received: " + tag);
            }
        }
        // Reached only for layouts that are not in the table. A known layout either returns a
        // binding or throws.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] viewArr, int i) {
        // Returns null for a null or empty array, an unknown layout, or a first view that has a
        // tag, so this overload never builds a binding. It throws only when the layout is known
        // and the first view lacks a tag.
        if (viewArr == null || viewArr.length == 0 || layoutIds.get(i) <= 0 || viewArr[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }
}
