package net.elrivex.mysos.viewholder;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import java.util.List;

/**
 * Row model of the emergency contact list: viewType 0 is a contact, 1 the footer. The name and the
 * relation text are observable; the layout shows them.
 */
public class MyContactItem extends BaseObservable {

    private int viewType;
    /** Phone book id of the contact; boxed, as callers compare it with equals. */
    private Long contactid;
    /** Key of the relation to the user (its string resource name). */
    private String relationId;
    /** The relation as shown. */
    private String relationStr;
    /** Whether an SMS is sent to the contact with an SOS. */
    private boolean sendSwitch;
    private String name;
    private List<String> phoneNumberList;
    private List<String> emailList;
    /** True for the tenant's emergency contact, which is not in the phone book. */
    private boolean tenantFlag;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public Long getContactid() {
        return contactid;
    }

    public void setContactid(long contactid) {
        this.contactid = contactid;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    @Bindable
    public String getRelationStr() {
        return relationStr;
    }

    public void setRelationStr(String relationStr) {
        this.relationStr = relationStr;
        // binding id of relationStr
        notifyPropertyChanged(26);
    }

    public boolean isSendSwitch() {
        return sendSwitch;
    }

    public void setSendSwitch(boolean sendSwitch) {
        this.sendSwitch = sendSwitch;
    }

    @Bindable
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // binding id of name
        notifyPropertyChanged(21);
    }

    public List<String> getPhoneNumberList() {
        return phoneNumberList;
    }

    public void setPhoneNumberList(List<String> phoneNumberList) {
        this.phoneNumberList = phoneNumberList;
    }

    public List<String> getEmailList() {
        return emailList;
    }

    public void setEmailList(List<String> emailList) {
        this.emailList = emailList;
    }

    public boolean isTenantFlag() {
        return tenantFlag;
    }

    public void setTenantFlag(boolean tenantFlag) {
        this.tenantFlag = tenantFlag;
    }
}
