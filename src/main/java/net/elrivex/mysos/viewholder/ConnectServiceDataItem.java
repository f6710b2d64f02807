package net.elrivex.mysos.viewholder;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import java.io.Serializable;

/**
 * Row model of the consent history: one connection to a medical service, with the text consented
 * to. Serializable, so it can be passed to the consent statement screen.
 */
public class ConnectServiceDataItem extends BaseObservable implements Serializable {

    private static final long serialVersionUID = 3921562304870518270L;

    private int viewType;
    private String id;
    private String agreementDate;
    /** Service type, see barcode.ServiceType. */
    private String type;
    private String medicalInstitutionName;
    private String contentAgreement;
    /** Whether the consent statement screen offers the consent button. */
    private boolean consentEnable;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Bindable
    public String getAgreementDate() {
        return agreementDate;
    }

    public void setAgreementDate(String agreementDate) {
        this.agreementDate = agreementDate;
        // binding id of agreementDate
        notifyPropertyChanged(2);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Bindable
    public String getMedicalInstitutionName() {
        return medicalInstitutionName;
    }

    public void setMedicalInstitutionName(String medicalInstitutionName) {
        this.medicalInstitutionName = medicalInstitutionName;
        // binding id of medicalInstitutionName
        notifyPropertyChanged(18);
    }

    public String getContentAgreement() {
        return contentAgreement;
    }

    public void setContentAgreement(String contentAgreement) {
        this.contentAgreement = contentAgreement;
    }

    public boolean isConsentEnable() {
        return consentEnable;
    }

    public void setConsentEnable(boolean consentEnable) {
        this.consentEnable = consentEnable;
    }
}
