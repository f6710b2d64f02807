/*
 * Column names for one saved medicine: its name, id, two image paths and a sortnumber that sets
 * its position in a reorderable list.
 */
package net.elrivex.mysos.db.columns;

import android.provider.BaseColumns;

public interface MyMedicineColumns extends BaseColumns{

    public static final String NAME = "name"; 				 // 薬名
    public static final String MEDIID = "mediid"; 			 // 薬ID
    public static final String PATH1 = "path1"; 			 // 画像パス１
    public static final String PATH2 = "path2"; 			 // 画像パス２
    public static final String SORTNUMBER = "sortnumber";	 // ソート番号（並び替え用）

}
