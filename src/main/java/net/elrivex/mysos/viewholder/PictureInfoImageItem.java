package net.elrivex.mysos.viewholder;

import androidx.databinding.BaseObservable;

import java.io.Serializable;

/**
 * Row model of one image slot of a picture record: the image (original and thumbnail) or PDF (type
 * "1") with its comment and size. The texts start as "", so records can be compared field by
 * field. Serializable, so records can be deep-copied.
 */
public class PictureInfoImageItem extends BaseObservable implements Serializable {

    private static final long serialVersionUID = 2642799455128061737L;

    private int viewType;
    private int id;
    private String type = "";
    private String pictureOriginal = "";
    private String pictureThumbnail = "";
    private String pdfFilePath = "";
    private String comment = "";
    private String size = "";

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPictureOriginal() {
        return pictureOriginal;
    }

    public void setPictureOriginal(String pictureOriginal) {
        this.pictureOriginal = pictureOriginal;
    }

    public String getPictureThumbnail() {
        return pictureThumbnail;
    }

    public void setPictureThumbnail(String pictureThumbnail) {
        this.pictureThumbnail = pictureThumbnail;
    }

    public String getPdfFilePath() {
        return pdfFilePath;
    }

    public void setPdfFilePath(String pdfFilePath) {
        this.pdfFilePath = pdfFilePath;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
