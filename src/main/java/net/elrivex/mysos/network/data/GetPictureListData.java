package net.elrivex.mysos.network.data;

/**
 * One picture record of the server's list (Gson, "picture" array): its id, date, category and the
 * hospital it came from, without its images.
 */
public class GetPictureListData {

    public String id;   //サーバーの画像ID
    public String date; //登録日
    public String category; //項目
    public String hospitalFlg;  //病院フラグ
    public String hospitalName; //病院名
    public String department;   //診療科
}
