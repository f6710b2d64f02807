/*
 * Column names for a user's own illnesses: name, genre and a sortnumber.
 */
package net.elrivex.mysos.db.columns;

import android.provider.BaseColumns;

public interface MySicknessColumns extends BaseColumns{

    public static final String NAME = "name";				// わたしの病気

    public static final String GENRE = "genre"; 				// ジャンル
    public static final String SORTNUMBER = "sortnumber";				// ソート番号
}
