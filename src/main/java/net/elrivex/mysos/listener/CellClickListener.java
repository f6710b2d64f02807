package net.elrivex.mysos.listener;

/**
 * リスト行をクリックした際にGridView内の全セルのbackgroud色を
 * 灰色に変更処理を受け付けるListener。<br>
 *
 */
public interface CellClickListener {
    /**
     * バインドされたGridViewの各行のカラム部分をクリックした際の処理の通知.
     *
     * @param acAdapterName 移動先のAC名称
     * @param acMethodName 移動先のAC名称
     * @param Title 移動先のAC名称
     * @param CellIndex 現在のセル位置
     * @param YearAndDate1 1日目の年月日
     * @param YearAndDate7 7日目の年月日
     */
    void onCellClick(String acAdapterName, String acMethodName, String Title, int CellIndex, String YearAndDate1, String YearAndDate7);
}
