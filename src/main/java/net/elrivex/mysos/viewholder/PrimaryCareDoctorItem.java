package net.elrivex.mysos.viewholder;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import java.io.Serializable;

/**
 * Row model of the primary care doctor list: viewType 1 is a doctor, 2 the footer. Serializable,
 * so it can be passed to the detail and edit screens. The fields the row shows are observable.
 */
public class PrimaryCareDoctorItem extends BaseObservable implements Serializable {

    private static final long serialVersionUID = -5316290457135807634L;

    private int viewType;
    private int primaryDoctorId;
    private String userId;
    private String instituteName;
    private String department;
    private String doctorName;
    private String address;
    private String tel;
    private String message;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getPrimaryDoctorId() {
        return primaryDoctorId;
    }

    public void setPrimaryDoctorId(int primaryDoctorId) {
        this.primaryDoctorId = primaryDoctorId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Bindable
    public String getInstituteName() {
        return instituteName;
    }

    public void setInstituteName(String instituteName) {
        this.instituteName = instituteName;
        // binding id of instituteName
        notifyPropertyChanged(16);
    }

    @Bindable
    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
        // binding id of department
        notifyPropertyChanged(6);
    }

    @Bindable
    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
        // binding id of doctorName
        notifyPropertyChanged(9);
    }

    @Bindable
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
        // binding id of address
        notifyPropertyChanged(1);
    }

    @Bindable
    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
        // binding id of tel
        notifyPropertyChanged(32);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
