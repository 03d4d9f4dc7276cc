/*
 * Maps between layout ids, view tags and binding variable names for the data binding framework.
 * getDataBinder turns a layout id into a small local number through INTERNAL_LAYOUT_ID_LOOKUP,
 * checks that the root view's tag names that same layout, and builds the matching binding class.
 * getLayoutId runs the other way, from a tag string back to a layout id, through
 * InnerLayoutIdLookup. convertBrIdToString reads InnerBrLookup, whose numbers mirror the BR
 * constants. The lookup table, the switch and the tag table each list the same thirteen layouts,
 * so adding a layout means updating all three.
 */
package com.caltelix.mia.mia;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.caltelix.mia.mia.databinding.ActivityFeedbackBindingImpl;
import com.caltelix.mia.mia.databinding.FragAllResourcesBindingImpl;
import com.caltelix.mia.mia.databinding.FragCardOverviewBindingImpl;
import com.caltelix.mia.mia.databinding.FragCompanyOverviewBindingImpl;
import com.caltelix.mia.mia.databinding.FragLocalResourcesBindingImpl;
import com.caltelix.mia.mia.databinding.FragResourceDetailsBindingImpl;
import com.caltelix.mia.mia.databinding.FragScannerBindingImpl;
import com.caltelix.mia.mia.databinding.ItemChannelOneButtonBindingImpl;
import com.caltelix.mia.mia.databinding.ItemChannelTwoButtonsBindingImpl;
import com.caltelix.mia.mia.databinding.ItemResourceBindingImpl;
import com.caltelix.mia.mia.databinding.ItemResourceGroupHeaderBindingImpl;
import com.caltelix.mia.mia.databinding.SingleCardBindingImpl;
import com.caltelix.mia.mia.databinding.ToolbarBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers start at 1, not 0, because SparseIntArray.get returns 0 for an absent key and
   * getDataBinder treats 0 as an unknown layout.
   */
  private static final int LAYOUT_ACTIVITYFEEDBACK = 1;

  private static final int LAYOUT_FRAGALLRESOURCES = 2;

  private static final int LAYOUT_FRAGCARDOVERVIEW = 3;

  private static final int LAYOUT_FRAGCOMPANYOVERVIEW = 4;

  private static final int LAYOUT_FRAGLOCALRESOURCES = 5;

  private static final int LAYOUT_FRAGRESOURCEDETAILS = 6;

  private static final int LAYOUT_FRAGSCANNER = 7;

  private static final int LAYOUT_ITEMCHANNELONEBUTTON = 8;

  private static final int LAYOUT_ITEMCHANNELTWOBUTTONS = 9;

  private static final int LAYOUT_ITEMRESOURCE = 10;

  private static final int LAYOUT_ITEMRESOURCEGROUPHEADER = 11;

  private static final int LAYOUT_SINGLECARD = 12;

  private static final int LAYOUT_TOOLBAR = 13;

  /**
   * Keyed by the incoming layout id, with the local number as value; the capacity of 13 matches
   * the thirteen entries put below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(13);

  static {
    // Filled once when the class loads; a layout id that is not put here is never bound by either
    // getDataBinder overload.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_feedback, LAYOUT_ACTIVITYFEEDBACK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.frag_all_resources, LAYOUT_FRAGALLRESOURCES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.frag_card_overview, LAYOUT_FRAGCARDOVERVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.frag_company_overview, LAYOUT_FRAGCOMPANYOVERVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.frag_local_resources, LAYOUT_FRAGLOCALRESOURCES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.frag_resource_details, LAYOUT_FRAGRESOURCEDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.frag_scanner, LAYOUT_FRAGSCANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_channel_one_button, LAYOUT_ITEMCHANNELONEBUTTON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_channel_two_buttons, LAYOUT_ITEMCHANNELTWOBUTTONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_resource, LAYOUT_ITEMRESOURCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_resource_group_header, LAYOUT_ITEMRESOURCEGROUPHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.single_card, LAYOUT_SINGLECARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.toolbar, LAYOUT_TOOLBAR);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, the toolbar layout id gives 13, while an unregistered id gives 0 and falls
    // through to the final return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // An untagged view throws instead of returning null, and the check comes before the switch,
      // so it covers every registered layout.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case compares the tag with "layout/<name>_0"; a match builds the binding from the
      // component and view, and any other tag throws IllegalArgumentException quoting what was
      // received.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYFEEDBACK: {
          if ("layout/activity_feedback_0".equals(tag)) {
            return new ActivityFeedbackBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_feedback is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGALLRESOURCES: {
          if ("layout/frag_all_resources_0".equals(tag)) {
            return new FragAllResourcesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for frag_all_resources is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGCARDOVERVIEW: {
          if ("layout/frag_card_overview_0".equals(tag)) {
            return new FragCardOverviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for frag_card_overview is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGCOMPANYOVERVIEW: {
          if ("layout/frag_company_overview_0".equals(tag)) {
            return new FragCompanyOverviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for frag_company_overview is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGLOCALRESOURCES: {
          if ("layout/frag_local_resources_0".equals(tag)) {
            return new FragLocalResourcesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for frag_local_resources is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGRESOURCEDETAILS: {
          if ("layout/frag_resource_details_0".equals(tag)) {
            return new FragResourceDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for frag_resource_details is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGSCANNER: {
          if ("layout/frag_scanner_0".equals(tag)) {
            return new FragScannerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for frag_scanner is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCHANNELONEBUTTON: {
          if ("layout/item_channel_one_button_0".equals(tag)) {
            return new ItemChannelOneButtonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_channel_one_button is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCHANNELTWOBUTTONS: {
          if ("layout/item_channel_two_buttons_0".equals(tag)) {
            return new ItemChannelTwoButtonsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_channel_two_buttons is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMRESOURCE: {
          if ("layout/item_resource_0".equals(tag)) {
            return new ItemResourceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_resource is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMRESOURCEGROUPHEADER: {
          if ("layout/item_resource_group_header_0".equals(tag)) {
            return new ItemResourceGroupHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_resource_group_header is invalid. Received: " + tag);
        }
        case  LAYOUT_SINGLECARD: {
          if ("layout/single_card_0".equals(tag)) {
            return new SingleCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for single_card is invalid. Received: " + tag);
        }
        case  LAYOUT_TOOLBAR: {
          // A view inflated from the toolbar layout must carry exactly "layout/toolbar_0"; a tag
          // such as "layout/single_card_0" under this id throws.
          if ("layout/toolbar_0".equals(tag)) {
            return new ToolbarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for toolbar is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for ids that are not in the lookup, since every one of the thirteen local
    // numbers has a case that either returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Null or empty input returns null before the lookup, so views[0] below is never read from an
    // empty array.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; even for a registered layout with a tagged first
      // view, this overload builds no binding and returns null.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same value used for an unknown tag.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // For example, "layout/toolbar_0" gives the toolbar layout id; any string not in the table,
    // including one with a different suffix, gives 0.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // For example, 11 gives "report"; ids outside 0 to 12 give null, because SparseArray.get
    // returns null for missing keys.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Holds the one mapper from the androidx base adapters library, returned so the framework can
    // consult it alongside this one.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * A nested holder class: its table is built only when first accessed, so the first call to
   * convertBrIdToString pays that cost, not the loading of the mapper.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(13);

    static {
      // These numbers must stay in step with BR; if the two drift apart, ids resolve to the wrong
      // names.
      sKeys.put(0, "_all");
      sKeys.put(1, "card");
      sKeys.put(2, "cardMeta");
      sKeys.put(3, "channel");
      sKeys.put(4, "channel2");
      sKeys.put(5, "colorPair");
      sKeys.put(6, "eventHandler");
      sKeys.put(7, "headerItem");
      sKeys.put(8, "isConnected");
      sKeys.put(9, "isFavorite");
      sKeys.put(10, "locationListener");
      sKeys.put(11, "report");
      sKeys.put(12, "resource");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Keys are the exact tag strings that getDataBinder compares against; values are the layout
     * ids that INTERNAL_LAYOUT_ID_LOOKUP uses as its keys.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(13);

    static {
      sKeys.put("layout/activity_feedback_0", R.layout.activity_feedback);
      sKeys.put("layout/frag_all_resources_0", R.layout.frag_all_resources);
      sKeys.put("layout/frag_card_overview_0", R.layout.frag_card_overview);
      sKeys.put("layout/frag_company_overview_0", R.layout.frag_company_overview);
      sKeys.put("layout/frag_local_resources_0", R.layout.frag_local_resources);
      sKeys.put("layout/frag_resource_details_0", R.layout.frag_resource_details);
      sKeys.put("layout/frag_scanner_0", R.layout.frag_scanner);
      sKeys.put("layout/item_channel_one_button_0", R.layout.item_channel_one_button);
      sKeys.put("layout/item_channel_two_buttons_0", R.layout.item_channel_two_buttons);
      sKeys.put("layout/item_resource_0", R.layout.item_resource);
      sKeys.put("layout/item_resource_group_header_0", R.layout.item_resource_group_header);
      sKeys.put("layout/single_card_0", R.layout.single_card);
      sKeys.put("layout/toolbar_0", R.layout.toolbar);
    }
  }
}
