/*
 * Maps the app's layout resource ids, root-view tags and numeric binding ids to each other for the
 * data binding library. getDataBinder first turns a resource id into a small local index through
 * INTERNAL_LAYOUT_ID_LOOKUP. It then switches on that index, checks that the root view carries the
 * expected tag and builds the matching binding object. getLayoutId runs the other way, from a tag
 * string back to the resource id through InnerLayoutIdLookup, and convertBrIdToString turns a
 * numeric id into a property name through InnerBrLookup. All three tables are filled once in
 * static initializers and only read afterwards.
 */
package net.elrivex.mysos;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.elrivex.mysos.databinding.ConsentHistoryItemBindingImpl;
import net.elrivex.mysos.databinding.DialysisHistoryItemBindingImpl;
import net.elrivex.mysos.databinding.HospitalHistoryItemViewBindingImpl;
import net.elrivex.mysos.databinding.IllnessItemViewBindingImpl;
import net.elrivex.mysos.databinding.InspectionResultButtonViewBindingImpl;
import net.elrivex.mysos.databinding.MedicalCheckResultItemViewBindingImpl;
import net.elrivex.mysos.databinding.MedicineItemViewBindingImpl;
import net.elrivex.mysos.databinding.MedicinePrescriptionHistoryItemViewBindingImpl;
import net.elrivex.mysos.databinding.MycontactFooterItemBindingImpl;
import net.elrivex.mysos.databinding.MycontactItemBindingImpl;
import net.elrivex.mysos.databinding.PictureInfoImageItemViewBindingImpl;
import net.elrivex.mysos.databinding.PictureInfoItemViewBindingImpl;
import net.elrivex.mysos.databinding.PrimaryCareDoctorItemBindingImpl;
import net.elrivex.mysos.databinding.RecyclerViewFooterItemViewBindingImpl;
import net.elrivex.mysos.databinding.RecyclerViewHeaderItemViewBindingImpl;
import net.elrivex.mysos.databinding.SelectItemViewBindingImpl;
import net.elrivex.mysos.databinding.SingleSelectItemViewBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local indices run from 1 to 17 and must stay positive and distinct. SparseIntArray.get yields
   * 0 for an absent key, so 0 is what getDataBinder reads as a layout this mapper does not own.
   */
  private static final int LAYOUT_CONSENTHISTORYITEM = 1;

  private static final int LAYOUT_DIALYSISHISTORYITEM = 2;

  private static final int LAYOUT_HOSPITALHISTORYITEMVIEW = 3;

  private static final int LAYOUT_ILLNESSITEMVIEW = 4;

  private static final int LAYOUT_INSPECTIONRESULTBUTTONVIEW = 5;

  private static final int LAYOUT_MEDICALCHECKRESULTITEMVIEW = 6;

  private static final int LAYOUT_MEDICINEITEMVIEW = 7;

  private static final int LAYOUT_MEDICINEPRESCRIPTIONHISTORYITEMVIEW = 8;

  private static final int LAYOUT_MYCONTACTFOOTERITEM = 9;

  private static final int LAYOUT_MYCONTACTITEM = 10;

  private static final int LAYOUT_PICTUREINFOIMAGEITEMVIEW = 11;

  private static final int LAYOUT_PICTUREINFOITEMVIEW = 12;

  private static final int LAYOUT_PRIMARYCAREDOCTORITEM = 13;

  private static final int LAYOUT_RECYCLERVIEWFOOTERITEMVIEW = 14;

  private static final int LAYOUT_RECYCLERVIEWHEADERITEMVIEW = 15;

  private static final int LAYOUT_SELECTITEMVIEW = 16;

  private static final int LAYOUT_SINGLESELECTITEMVIEW = 17;

  /**
   * Keys are R.layout resource ids and values are the LAYOUT_ indices; the initial capacity of 17
   * equals the number of puts below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(17);

  static {
    // Adding a layout here also needs a LAYOUT_ constant, a case in getDataBinder and a tag entry
    // in InnerLayoutIdLookup, or the three lookups disagree with each other.
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.consent_history_item, LAYOUT_CONSENTHISTORYITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.dialysis_history_item, LAYOUT_DIALYSISHISTORYITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.hospital_history_item_view, LAYOUT_HOSPITALHISTORYITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.illness_item_view, LAYOUT_ILLNESSITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.inspection_result_button_view, LAYOUT_INSPECTIONRESULTBUTTONVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.medical_check_result_item_view, LAYOUT_MEDICALCHECKRESULTITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.medicine_item_view, LAYOUT_MEDICINEITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.medicine_prescription_history_item_view, LAYOUT_MEDICINEPRESCRIPTIONHISTORYITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.mycontact_footer_item, LAYOUT_MYCONTACTFOOTERITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.mycontact_item, LAYOUT_MYCONTACTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.picture_info_image_item_view, LAYOUT_PICTUREINFOIMAGEITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.picture_info_item_view, LAYOUT_PICTUREINFOITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.primary_care_doctor_item, LAYOUT_PRIMARYCAREDOCTORITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.recycler_view_footer_item_view, LAYOUT_RECYCLERVIEWFOOTERITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.recycler_view_header_item_view, LAYOUT_RECYCLERVIEWHEADERITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.select_item_view, LAYOUT_SELECTITEMVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(net.elrivex.mysos.R.layout.single_select_item_view, LAYOUT_SINGLESELECTITEMVIEW);
  }

  /**
   * Builds the binding for a single root view. It returns null when the resource id is not in this
   * mapper's table, and throws when the id is known but the view's tag is missing or wrong.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: for R.layout.medicine_item_view this yields 7; for a resource id not in the table
    // it yields 0, and control drops to the final return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read before the switch, so a missing tag fails for every known layout with a
      // RuntimeException rather than falling through to null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No default branch is needed: each of the 17 possible positive values has a case, and every
      // case either returns a binding or throws.
      switch(localizedLayoutId) {
        case  LAYOUT_CONSENTHISTORYITEM: {
          // Example: with layoutId R.layout.consent_history_item the index is 1, so the tag must
          // equal exactly "layout/consent_history_item_0". A view tagged
          // "layout/consent_history_item_1" reaches the throw below, with that tag in the message.
          if ("layout/consent_history_item_0".equals(tag)) {
            return new ConsentHistoryItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for consent_history_item is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALYSISHISTORYITEM: {
          if ("layout/dialysis_history_item_0".equals(tag)) {
            return new DialysisHistoryItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialysis_history_item is invalid. Received: " + tag);
        }
        case  LAYOUT_HOSPITALHISTORYITEMVIEW: {
          if ("layout/hospital_history_item_view_0".equals(tag)) {
            return new HospitalHistoryItemViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for hospital_history_item_view is invalid. Received: " + tag);
        }
        case  LAYOUT_ILLNESSITEMVIEW: {
          if ("layout/illness_item_view_0".equals(tag)) {
            return new IllnessItemViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for illness_item_view is invalid. Received: " + tag);
        }
        case  LAYOUT_INSPECTIONRESULTBUTTONVIEW: {
          if ("layout/inspection_result_button_view_0".equals(tag)) {
            return new InspectionResultButtonViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for inspection_result_button_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDICALCHECKRESULTITEMVIEW: {
          if ("layout/medical_check_result_item_view_0".equals(tag)) {
            return new MedicalCheckResultItemViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for medical_check_result_item_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDICINEITEMVIEW: {
          if ("layout/medicine_item_view_0".equals(tag)) {
            return new MedicineItemViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for medicine_item_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDICINEPRESCRIPTIONHISTORYITEMVIEW: {
          if ("layout/medicine_prescription_history_item_view_0".equals(tag)) {
            return new MedicinePrescriptionHistoryItemViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for medicine_prescription_history_item_view is invalid. Received: " + tag);
        }
        case  LAYOUT_MYCONTACTFOOTERITEM: {
          if ("layout/mycontact_footer_item_0".equals(tag)) {
            return new MycontactFooterItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for mycontact_footer_item is invalid. Received: " + tag);
        }
        case  LAYOUT_MYCONTACTITEM: {
          if ("layout/mycontact_item_0".equals(tag)) {
            return new MycontactItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for mycontact_item is invalid. Received: " + tag);
        }
        case  LAYOUT_PICTUREINFOIMAGEITEMVIEW: {
          if ("layout/picture_info_image_item_view_0".equals(tag)) {
            return new PictureInfoImageItemViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for picture_info_image_item_view is invalid. Received: " + tag);
        }
        case  LAYOUT_PICTUREINFOITEMVIEW: {
          if ("layout/picture_info_item_view_0".equals(tag)) {
            return new PictureInfoItemViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for picture_info_item_view is invalid. Received: " + tag);
        }
        case  LAYOUT_PRIMARYCAREDOCTORITEM: {
          if ("layout/primary_care_doctor_item_0".equals(tag)) {
            return new PrimaryCareDoctorItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for primary_care_doctor_item is invalid. Received: " + tag);
        }
        case  LAYOUT_RECYCLERVIEWFOOTERITEMVIEW: {
          if ("layout/recycler_view_footer_item_view_0".equals(tag)) {
            return new RecyclerViewFooterItemViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for recycler_view_footer_item_view is invalid. Received: " + tag);
        }
        case  LAYOUT_RECYCLERVIEWHEADERITEMVIEW: {
          if ("layout/recycler_view_header_item_view_0".equals(tag)) {
            return new RecyclerViewHeaderItemViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for recycler_view_header_item_view is invalid. Received: " + tag);
        }
        case  LAYOUT_SELECTITEMVIEW: {
          if ("layout/select_item_view_0".equals(tag)) {
            return new SelectItemViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for select_item_view is invalid. Received: " + tag);
        }
        case  LAYOUT_SINGLESELECTITEMVIEW: {
          if ("layout/single_select_item_view_0".equals(tag)) {
            return new SingleSelectItemViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for single_select_item_view is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for ids that the lookup maps to 0, that is, layouts not listed in the static
    // table.
    return null;
  }

  /**
   * Variant for a layout whose root is several views, and a null or empty array gives null. For a
   * known layout only the first view's tag is checked for null. None of the 17 layouts has a
   * multi-view case here, so the result is null whenever no exception is thrown.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverses the tag check in getDataBinder, mapping a tag such as "layout/mycontact_item_0" to
   * R.layout.mycontact_item. A null tag returns 0 before touching the map. An unknown tag finds no
   * entry, so tmpVal is null and 0 is returned instead of unboxing null.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Looks up the property name for a numeric id. SparseArray.get gives null for anything outside 0
   * to 32, so callers receive null rather than an exception; for example, 17 gives "item" and 33
   * gives null.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Returns a fresh list on each call, sized 1 and holding a single new baseAdapters
   * DataBinderMapperImpl.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Held in a nested class so the table is built when sKeys is first read, on the first
   * convertBrIdToString call, not when the outer class loads. Ids are consecutive from 0, with the
   * names in alphabetical order after "_all", and the capacity of 33 equals the entry count.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(33);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "address");
      sKeys.put(2, "agreementDate");
      sKeys.put(3, "clinicName");
      sKeys.put(4, "dataTakeEnd");
      sKeys.put(5, "dataTakeStart");
      sKeys.put(6, "department");
      sKeys.put(7, "dialysisHistory");
      sKeys.put(8, "doctor");
      sKeys.put(9, "doctorName");
      sKeys.put(10, "history");
      sKeys.put(11, "hospital");
      sKeys.put(12, "hospitalhistory");
      sKeys.put(13, "illness");
      sKeys.put(14, "illnessName");
      sKeys.put(15, "inspectionResult");
      sKeys.put(16, "instituteName");
      sKeys.put(17, "item");
      sKeys.put(18, "medicalInstitutionName");
      sKeys.put(19, "medicine");
      sKeys.put(20, "medicineName");
      sKeys.put(21, "name");
      sKeys.put(22, "pharmacist");
      sKeys.put(23, "pharmacy");
      sKeys.put(24, "prescription");
      sKeys.put(25, "primary");
      sKeys.put(26, "relationStr");
      sKeys.put(27, "selectItem");
      sKeys.put(28, "sharedInfoImage");
      sKeys.put(29, "sharing");
      sKeys.put(30, "singleSelectItem");
      sKeys.put(31, "takecomment");
      sKeys.put(32, "tel");
    }
  }

  /**
   * Inverse table for getLayoutId, also built on first use. Its 17 tag strings must match,
   * character for character, the ones compared in getDataBinder's cases. Otherwise a tag could
   * resolve to a layout id whose case then rejects that same tag.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(17);

    static {
      sKeys.put("layout/consent_history_item_0", net.elrivex.mysos.R.layout.consent_history_item);
      sKeys.put("layout/dialysis_history_item_0", net.elrivex.mysos.R.layout.dialysis_history_item);
      sKeys.put("layout/hospital_history_item_view_0", net.elrivex.mysos.R.layout.hospital_history_item_view);
      sKeys.put("layout/illness_item_view_0", net.elrivex.mysos.R.layout.illness_item_view);
      sKeys.put("layout/inspection_result_button_view_0", net.elrivex.mysos.R.layout.inspection_result_button_view);
      sKeys.put("layout/medical_check_result_item_view_0", net.elrivex.mysos.R.layout.medical_check_result_item_view);
      sKeys.put("layout/medicine_item_view_0", net.elrivex.mysos.R.layout.medicine_item_view);
      sKeys.put("layout/medicine_prescription_history_item_view_0", net.elrivex.mysos.R.layout.medicine_prescription_history_item_view);
      sKeys.put("layout/mycontact_footer_item_0", net.elrivex.mysos.R.layout.mycontact_footer_item);
      sKeys.put("layout/mycontact_item_0", net.elrivex.mysos.R.layout.mycontact_item);
      sKeys.put("layout/picture_info_image_item_view_0", net.elrivex.mysos.R.layout.picture_info_image_item_view);
      sKeys.put("layout/picture_info_item_view_0", net.elrivex.mysos.R.layout.picture_info_item_view);
      sKeys.put("layout/primary_care_doctor_item_0", net.elrivex.mysos.R.layout.primary_care_doctor_item);
      sKeys.put("layout/recycler_view_footer_item_view_0", net.elrivex.mysos.R.layout.recycler_view_footer_item_view);
      sKeys.put("layout/recycler_view_header_item_view_0", net.elrivex.mysos.R.layout.recycler_view_header_item_view);
      sKeys.put("layout/select_item_view_0", net.elrivex.mysos.R.layout.select_item_view);
      sKeys.put("layout/single_select_item_view_0", net.elrivex.mysos.R.layout.single_select_item_view);
    }
  }
}
