package net.elrivex.mysos.viewholder;

import androidx.databinding.BaseObservable;

/**
 * Row model of the hospital visit history: viewType 1 is a visit, 2 the footer. The row layout
 * binds the item but reads none of its fields; the adapter fills the views itself.
 */
public class HospitalItem extends BaseObservable {

    private int viewType;
    private String id;
    /** Date of the visit, epoch seconds or milliseconds as text. */
    private String hospitalDate;
    private String hospital;
    private String department;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHospitalDate() {
        return hospitalDate;
    }

    public void setDate(String hospitalDate) {
        this.hospitalDate = hospitalDate;
    }

    public String getHospital() {
        return hospital;
    }

    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}
