/*
 * Holds one picture-sharing record: identifiers, sharing date, category, hospital, department and
 * the images attached to it. The constructor uses init to set the compared text fields to empty
 * strings and the image list to a new empty list, while id, pictureInfoType and hospitalFlg stay
 * null. clone produces a copy that shares the image list. checkObject decides whether an edited
 * copy still matches the original by comparing the text fields and then each image in order.
 * Nothing here fires data binding notifications.
 */
package net.elrivex.mysos.viewholder;

import androidx.databinding.BaseObservable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PictureInfoItem extends BaseObservable implements Serializable, Cloneable {

    private static final long serialVersionUID = 8469200666720936846L;

    private int viewType;

    private String id;
    private String pictureInfoType;
    private String hospitalFlg;
    private String sharingDate;
    private String category;
    private String hospitalName;
    private String department;

    //閲覧情報用
    private List<PictureInfoImageItem> sharedInfoImageList;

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

    public String getPictureInfoType() {
        return pictureInfoType;
    }

    public void setPictureInfoType(String pictureInfoType) {
        this.pictureInfoType = pictureInfoType;
    }

    public String getHospitalFlg() {
        return hospitalFlg;
    }

    public void setHospitalFlg(String hospitalFlg) {
        this.hospitalFlg = hospitalFlg;
    }

    public String getSharingDate() {
        return sharingDate;
    }

    public void setSharingDate(String sharingDate) {
        this.sharingDate = sharingDate;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public List<PictureInfoImageItem> getSharedInfoImageList() {
        return sharedInfoImageList;
    }

    public void setSharedInfoImageList(List<PictureInfoImageItem> sharedInfoImageList) {
        this.sharedInfoImageList = sharedInfoImageList;
    }

    public void init() {

        viewType = 0;
        sharingDate = "";
        category = "";
        hospitalName = "";
        department = "";
        // Starts empty rather than null because checkObject calls size on both lists.
        sharedInfoImageList=new ArrayList<>();
    }

    public PictureInfoItem() {

        init();
    }

    @Override
    public PictureInfoItem clone() throws AssertionError {
        try {
            // super.clone copies every field, so the setter calls reassign the same values. The
            // image list reference is shared, so adding or removing images through the copy also
            // changes the original's list.
            PictureInfoItem clonePictureInfoItem = (PictureInfoItem) super.clone();
            clonePictureInfoItem.setViewType(viewType);
            clonePictureInfoItem.setId(id);
            clonePictureInfoItem.setPictureInfoType(pictureInfoType);
            clonePictureInfoItem.setHospitalFlg(getHospitalFlg());
            clonePictureInfoItem.setSharingDate(sharingDate);
            clonePictureInfoItem.setCategory(category);
            clonePictureInfoItem.setHospitalName(hospitalName);
            clonePictureInfoItem.setDepartment(department);
            clonePictureInfoItem.setSharedInfoImageList(sharedInfoImageList);

            return clonePictureInfoItem;

        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    /**
     * Returns true when either argument is null. Otherwise it returns false at the first
     * difference in sharing date, category, hospital name or department, then list length, then,
     * for each image, its id, original picture, thumbnail or comment. Id, type, hospital flag and
     * view type are not compared.
     */
    public static boolean checkObject(PictureInfoItem pictureInfoItemOriginal, PictureInfoItem pictureInfoItemChange) {

        if (pictureInfoItemOriginal != null && pictureInfoItemChange != null) {

            // The original's values are the receivers of equals, so they must be non-null; init
            // supplies empty strings for these four.
            if (!pictureInfoItemOriginal.getSharingDate().equals(pictureInfoItemChange.getSharingDate()))
                return false;

            if (!pictureInfoItemOriginal.getCategory().equals(pictureInfoItemChange.getCategory()))
                return false;

            if (!pictureInfoItemOriginal.getHospitalName().equals(pictureInfoItemChange.getHospitalName()))
                return false;

            if (!pictureInfoItemOriginal.getDepartment().equals(pictureInfoItemChange.getDepartment()))
                return false;

            // Images are compared by index, so the same images in a different order count as a
            // change: lists [A, B] and [B, A] differ at index 0 and return false.
            if (pictureInfoItemOriginal.getSharedInfoImageList().size()!=pictureInfoItemChange.getSharedInfoImageList().size()){
                return false;
            }

            for(int i=0;i<pictureInfoItemOriginal.getSharedInfoImageList().size();i++){
                if(pictureInfoItemOriginal.getSharedInfoImageList().get(i).getId()!=pictureInfoItemChange.getSharedInfoImageList().get(i).getId()){
                    return false;
                }
                if(!pictureInfoItemOriginal.getSharedInfoImageList().get(i).getPictureOriginal().equals(pictureInfoItemChange.getSharedInfoImageList().get(i).getPictureOriginal())){
                    return false;
                }
                if(!pictureInfoItemOriginal.getSharedInfoImageList().get(i).getPictureThumbnail().equals(pictureInfoItemChange.getSharedInfoImageList().get(i).getPictureThumbnail())){
                    return false;
                }
                if(!pictureInfoItemOriginal.getSharedInfoImageList().get(i).getComment().equals(pictureInfoItemChange.getSharedInfoImageList().get(i).getComment())){
                    return false;
                }
            }

        }

        return true;
    }

}
