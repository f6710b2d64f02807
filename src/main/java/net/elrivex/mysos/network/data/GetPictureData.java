package net.elrivex.mysos.network.data;

/**
 * One image of a picture record on the server (Gson, "items" array): its id (numeric text), type
 * ("1" PDF, otherwise an image), URL, size and comment.
 */
public class GetPictureData {

    public String id;
    public String type;
    public String url;
    public String size;
    public String comment;
}
