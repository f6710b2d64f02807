/*
 * Serializable record of one body temperature reading, holding its date, value, accompanying
 * symptoms and a manual or automatic entry flag.
 */
package net.elrivex.mysos.network.data;

import java.io.Serializable;

public class BodyTemperatureData implements Serializable {

    private static final long serialVersionUID = 1189308271619326971L;

    public String id;//	データベースのID
    public String date;//　測定日
    public String temperature;//  体温
    public String symptom;  //一緒にみられる症状
    public String manual_flg;   // 1：手動　0：自動
}
