package net.elrivex.mysos.listener;

/**
 * リスト行をクリックした際にGridView内の全セルのbackgroud色を
 * 灰色に変更処理を受け付けるListener。<br>
 *
 */
public interface GroupCellClickListener {
    /**
     * バインドされたGridViewの各行のカラム部分をクリックした際の処理の通知.
     *
     * @param per 前年同月比の時
     */
    void onGroupCellClick(String per);
}
