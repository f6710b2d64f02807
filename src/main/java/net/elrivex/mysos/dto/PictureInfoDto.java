/*
 * Holds one picture record as String fields with getters and setters and no other logic. Even
 * flags and sizes are text, and a getter returns null only after its setter was given null. The
 * record splits into eight shared fields and five numbered slots of seven fields each; a caller
 * fills or reads one slot by keeping the same suffix across all seven of its fields.
 */
package net.elrivex.mysos.dto;

/**
 * One row of the local picture_info table: a picture record (date, category, hospital) with up to
 * five image slots. Every field starts as "", so a slot left unset is stored as empty.
 */
public class PictureInfoDto {

    /**
     * The id is text, not a number, so comparing or sorting ids as strings does not give numeric
     * order: "10" sorts before "9".
     */
    private String id = "";
    private String userId = "";
    private String pictureInfoType = "";
    /**
     * A flag kept as text; when unset it reads "" rather than any set value, so code testing it
     * should handle "" as its own case.
     */
    private String hospitalFlg = "";
    /**
     * No date format is enforced here; sorting rows by this string only gives date order if every
     * writer uses the same fixed-width form.
     */
    private String date = "";
    private String category = "";
    private String hospitalName = "";
    private String department = "";
    /**
     * Slot 1 is the seven fields with suffix _1: id, type, original, thumbnail, pdf file path,
     * comment and size. Slots 2 to 5 repeat the same seven, giving 35 slot fields plus the 8
     * shared ones, 43 in all.
     */
    private String pictureId_1 = "";
    /**
     * Each slot has both image paths and a pdf path, and nothing here stops them all being set or
     * all being empty, so readers should check each path they use.
     */
    private String pictureType_1 = "";
    private String pictureOriginal_1 = "";
    private String pictureThumbnail_1 = "";
    /**
     * Nothing links this path to pictureOriginal_1 or pictureThumbnail_1; changing one file means
     * setting each affected field.
     */
    private String pdfFilePath_1 = "";
    private String comment_1 = "";
    /**
     * Size is text, so a caller needing a number must parse it; the unset value "" makes
     * Integer.parseInt throw NumberFormatException, so check for empty first.
     */
    private String size_1 = "";
    /**
     * Slot 2 mirrors slot 1 field for field; an untouched slot reads "" in all seven, so an
     * isEmpty check, not a null check, tells that a slot was never filled.
     */
    private String pictureId_2 = "";
    private String pictureType_2 = "";
    private String pictureOriginal_2 = "";
    private String pictureThumbnail_2 = "";
    private String pdfFilePath_2 = "";
    private String comment_2 = "";
    /**
     * Same rule as size_1: text that must be parsed, and empty when the slot is unused.
     */
    private String size_2 = "";
    /**
     * Slot 3, with the same seven fields and the same "" rules as slot 1.
     */
    private String pictureId_3 = "";
    private String pictureType_3 = "";
    private String pictureOriginal_3 = "";
    private String pictureThumbnail_3 = "";
    private String pdfFilePath_3 = "";
    private String comment_3 = "";
    /**
     * Parse with the same care as size_1, since "" cannot be read as a number.
     */
    private String size_3 = "";
    /**
     * Slot 4, laid out like slot 1.
     */
    private String pictureId_4 = "";
    private String pictureType_4 = "";
    private String pictureOriginal_4 = "";
    private String pictureThumbnail_4 = "";
    private String pdfFilePath_4 = "";
    private String comment_4 = "";
    private String size_4 = "";
    /**
     * Slot 5 is the last. Each slot is named in its accessor names, so code that loops over slots
     * must map an index 1 to 5 onto these methods by hand, for example with a switch.
     */
    private String pictureId_5 = "";
    private String pictureType_5 = "";
    private String pictureOriginal_5 = "";
    private String pictureThumbnail_5 = "";
    private String pdfFilePath_5 = "";
    private String comment_5 = "";
    /**
     * Text like the other sizes; "" until set.
     */
    private String size_5 = "";

    /**
     * Getters return the stored reference unchanged, so a field set to null stays null here
     * instead of falling back to "".
     */
    public String getId() {
        return id;
    }

    /**
     * Setters store the given reference as is; passing null replaces the "" default.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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

    public String getPictureId_1() {
        return pictureId_1;
    }

    public void setPictureId_1(String pictureId_1) {
        this.pictureId_1 = pictureId_1;
    }

    public String getPictureType_1() {
        return pictureType_1;
    }

    public void setPictureType_1(String pictureType_1) {
        this.pictureType_1 = pictureType_1;
    }

    public String getPictureOriginal_1() {
        return pictureOriginal_1;
    }

    public void setPictureOriginal_1(String pictureOriginal_1) {
        this.pictureOriginal_1 = pictureOriginal_1;
    }

    public String getPictureThumbnail_1() {
        return pictureThumbnail_1;
    }

    public void setPictureThumbnail_1(String pictureThumbnail_1) {
        this.pictureThumbnail_1 = pictureThumbnail_1;
    }

    public String getPdfFilePath_1() {
        return pdfFilePath_1;
    }

    public void setPdfFilePath_1(String pdfFilePath_1) {
        this.pdfFilePath_1 = pdfFilePath_1;
    }

    public String getComment_1() {
        return comment_1;
    }

    public void setComment_1(String comment_1) {
        this.comment_1 = comment_1;
    }

    public String getSize_1() {
        return size_1;
    }

    /**
     * Setting the size does not touch pictureOriginal_1, so updating a picture means setting both.
     */
    public void setSize_1(String size_1) {
        this.size_1 = size_1;
    }

    public String getPictureId_2() {
        return pictureId_2;
    }

    public void setPictureId_2(String pictureId_2) {
        this.pictureId_2 = pictureId_2;
    }

    public String getPictureType_2() {
        return pictureType_2;
    }

    public void setPictureType_2(String pictureType_2) {
        this.pictureType_2 = pictureType_2;
    }

    public String getPictureOriginal_2() {
        return pictureOriginal_2;
    }

    public void setPictureOriginal_2(String pictureOriginal_2) {
        this.pictureOriginal_2 = pictureOriginal_2;
    }

    public String getPictureThumbnail_2() {
        return pictureThumbnail_2;
    }

    public void setPictureThumbnail_2(String pictureThumbnail_2) {
        this.pictureThumbnail_2 = pictureThumbnail_2;
    }

    public String getPdfFilePath_2() {
        return pdfFilePath_2;
    }

    public void setPdfFilePath_2(String pdfFilePath_2) {
        this.pdfFilePath_2 = pdfFilePath_2;
    }

    public String getComment_2() {
        return comment_2;
    }

    public void setComment_2(String comment_2) {
        this.comment_2 = comment_2;
    }

    public String getSize_2() {
        return size_2;
    }

    public void setSize_2(String size_2) {
        this.size_2 = size_2;
    }

    public String getPictureId_3() {
        return pictureId_3;
    }

    public void setPictureId_3(String pictureId_3) {
        this.pictureId_3 = pictureId_3;
    }

    public String getPictureType_3() {
        return pictureType_3;
    }

    public void setPictureType_3(String pictureType_3) {
        this.pictureType_3 = pictureType_3;
    }

    public String getPictureOriginal_3() {
        return pictureOriginal_3;
    }

    public void setPictureOriginal_3(String pictureOriginal_3) {
        this.pictureOriginal_3 = pictureOriginal_3;
    }

    public String getPictureThumbnail_3() {
        return pictureThumbnail_3;
    }

    public void setPictureThumbnail_3(String pictureThumbnail_3) {
        this.pictureThumbnail_3 = pictureThumbnail_3;
    }

    public String getPdfFilePath_3() {
        return pdfFilePath_3;
    }

    public void setPdfFilePath_3(String pdfFilePath_3) {
        this.pdfFilePath_3 = pdfFilePath_3;
    }

    public String getComment_3() {
        return comment_3;
    }

    public void setComment_3(String comment_3) {
        this.comment_3 = comment_3;
    }

    public String getSize_3() {
        return size_3;
    }

    public void setSize_3(String size_3) {
        this.size_3 = size_3;
    }

    public String getPictureId_4() {
        return pictureId_4;
    }

    public void setPictureId_4(String pictureId_4) {
        this.pictureId_4 = pictureId_4;
    }

    public String getPictureType_4() {
        return pictureType_4;
    }

    public void setPictureType_4(String pictureType_4) {
        this.pictureType_4 = pictureType_4;
    }

    public String getPictureOriginal_4() {
        return pictureOriginal_4;
    }

    public void setPictureOriginal_4(String pictureOriginal_4) {
        this.pictureOriginal_4 = pictureOriginal_4;
    }

    public String getPictureThumbnail_4() {
        return pictureThumbnail_4;
    }

    public void setPictureThumbnail_4(String pictureThumbnail_4) {
        this.pictureThumbnail_4 = pictureThumbnail_4;
    }

    public String getPdfFilePath_4() {
        return pdfFilePath_4;
    }

    public void setPdfFilePath_4(String pdfFilePath_4) {
        this.pdfFilePath_4 = pdfFilePath_4;
    }

    public String getComment_4() {
        return comment_4;
    }

    public void setComment_4(String comment_4) {
        this.comment_4 = comment_4;
    }

    public String getSize_4() {
        return size_4;
    }

    public void setSize_4(String size_4) {
        this.size_4 = size_4;
    }

    public String getPictureId_5() {
        return pictureId_5;
    }

    public void setPictureId_5(String pictureId_5) {
        this.pictureId_5 = pictureId_5;
    }

    public String getPictureType_5() {
        return pictureType_5;
    }

    public void setPictureType_5(String pictureType_5) {
        this.pictureType_5 = pictureType_5;
    }

    public String getPictureOriginal_5() {
        return pictureOriginal_5;
    }

    public void setPictureOriginal_5(String pictureOriginal_5) {
        this.pictureOriginal_5 = pictureOriginal_5;
    }

    public String getPictureThumbnail_5() {
        return pictureThumbnail_5;
    }

    public void setPictureThumbnail_5(String pictureThumbnail_5) {
        this.pictureThumbnail_5 = pictureThumbnail_5;
    }

    public String getPdfFilePath_5() {
        return pdfFilePath_5;
    }

    public void setPdfFilePath_5(String pdfFilePath_5) {
        this.pdfFilePath_5 = pdfFilePath_5;
    }

    public String getComment_5() {
        return comment_5;
    }

    public void setComment_5(String comment_5) {
        this.comment_5 = comment_5;
    }

    public String getSize_5() {
        return size_5;
    }

    public void setSize_5(String size_5) {
        this.size_5 = size_5;
    }
}
