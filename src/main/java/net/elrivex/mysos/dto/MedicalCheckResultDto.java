/*
 * Holds one result row as plain mutable fields, each with a getter and setter and no checks, so a
 * caller reads back exactly the reference or number it set. An object made with the no-argument
 * constructor has null strings and id 0 until it is filled.
 */
package net.elrivex.mysos.dto;

/**
 * One row of the old local medical check result table: up to five pictures with a comment each.
 * Read only to move it to picture_info.
 */
public class MedicalCheckResultDto {

    /**
     * No default is given, so this stays null until setUserId is called.
     */
    private String userId;
    /**
     * An int, so an unset id reads 0 rather than null and cannot be told apart from a stored 0.
     */
    private int id;
    /**
     * Pictures and comments pair by suffix, picture1 with comment1 up to picture5 with comment5,
     * so code that walks the slots must use the same number for both. None has a default, so any
     * slot may be null.
     */
    private String picture1;
    private String comment1;
    private String picture2;
    private String comment2;
    private String picture3;
    private String comment3;
    private String picture4;
    private String comment4;
    private String picture5;
    private String comment5;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Getters hand back the stored reference as is, null included, so callers check for null
     * themselves.
     */
    public String getPicture1() {
        return picture1;
    }

    public void setPicture1(String picture1) {
        this.picture1 = picture1;
    }

    public String getComment1() {
        return comment1;
    }

    public void setComment1(String comment1) {
        this.comment1 = comment1;
    }

    public String getPicture2() {
        return picture2;
    }

    public void setPicture2(String picture2) {
        this.picture2 = picture2;
    }

    public String getComment2() {
        return comment2;
    }

    public void setComment2(String comment2) {
        this.comment2 = comment2;
    }

    public String getPicture3() {
        return picture3;
    }

    public void setPicture3(String picture3) {
        this.picture3 = picture3;
    }

    public String getComment3() {
        return comment3;
    }

    public void setComment3(String comment3) {
        this.comment3 = comment3;
    }

    public String getPicture4() {
        return picture4;
    }

    public void setPicture4(String picture4) {
        this.picture4 = picture4;
    }

    public String getComment4() {
        return comment4;
    }

    public void setComment4(String comment4) {
        this.comment4 = comment4;
    }

    public String getPicture5() {
        return picture5;
    }

    public void setPicture5(String picture5) {
        this.picture5 = picture5;
    }

    public String getComment5() {
        return comment5;
    }

    public void setComment5(String comment5) {
        this.comment5 = comment5;
    }
}
