/*
 * Holder for one server-side image's metadata plus a list of PictureInfoImageItem entries that
 * describe the image.
 */
package net.elrivex.mysos.network.data;

import java.util.List;

import net.elrivex.mysos.viewholder.PictureInfoImageItem;

public class PictureData {

    public int id; //サーバーの画像ID
    public String type; //画像種類
    public String category;//項目
    public String department;//診療科
    public String date;  //登録日
    public String hospitalFlg;  //病院フラグ
    public String hospitalName;  //病院名
    public List<PictureInfoImageItem> sharedInfoImageList;  //画像の説明

}
