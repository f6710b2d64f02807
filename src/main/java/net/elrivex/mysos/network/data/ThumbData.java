package net.elrivex.mysos.network.data;

/**
 * The photo of one medicine waiting to be sent to the server, kept in the preferences (Gson) until
 * the upload succeeds.
 */
public class ThumbData {

    public String userId;   //ユーザID
    public int id;  //薬のID
    public String thumbnailData;    //写真データ(Base64)
}
