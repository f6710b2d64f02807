/*
 * Shows a list of menu labels in a dialog and tells the hosting Activity which row was tapped,
 * through TeamIdMenuDialogListener. The caller builds it with newInstance and a Bundle that may
 * hold an int array of string resource IDs under TEAM_ID_MENU_DIALOG_SEND_KEY. onAttach stores the
 * Activity as the listener. onCreateDialog resolves the labels, fills listView and records the
 * longest label in textWidthStr. onActivityCreated runs after that and reads textWidthStr and the
 * row count of listView to size the window and place it under the header of the owning activity.
 */
package net.elrivex.mysos.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.elrivex.mysos.R;
import net.elrivex.mysos.listener.TeamIdMenuDialogListener;

//
// チームIDメニュー用ダイアログ
//
public class TeamIdMenuDialog extends DialogFragment {

    /**
     * Set in onAttach; the item click handler calls it and then dismisses the dialog.
     */
    private TeamIdMenuDialogListener listener;

    /**
     * Bundle key for an int array of string resource IDs, one per menu row, in display order.
     */
    public static final String TEAM_ID_MENU_DIALOG_SEND_KEY        = "TEAM_ID_MENU_DIALOG_SEND_KEY";
    /**
     * Message of the ClassCastException thrown from onAttach.
     */
    public static final String TEAM_ID_MENU_DIALOG_LISTENER_ERR    = "実装エラー";

    /**
     * Label with the most characters, not the widest when drawn; onActivityCreated measures it to
     * set the dialog width.
     */
    String textWidthStr = "";

    /**
     * Kept as a field so that onActivityCreated can use getCount() as the number of rows when
     * computing the height.
     */
    ListView listView = null;

    // 外部から生成するときに呼び出し
    public TeamIdMenuDialog() {
    }

    // インスタンス化
    public static TeamIdMenuDialog newInstance(Bundle bundle) {
        // onCreateDialog reads the menu array back through getArguments(), so the bundle must be
        // set here.
        TeamIdMenuDialog ErrorDialog = new TeamIdMenuDialog();
        ErrorDialog.setArguments(bundle);
        return ErrorDialog;
    }


    // アクティビティにアタッチされたとき
    // ダイアログが配置されるアクティビティにリスナーが実装されているか確認
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // コンテキストに実装したクラスが、リスナーを実装してるか確認
        if( (listener = (TeamIdMenuDialogListener)activity) instanceof  TeamIdMenuDialogListener == false) {
            // 実装忘れのときはキャストに失敗するのでエラー発行
            throw new ClassCastException(TEAM_ID_MENU_DIALOG_LISTENER_ERR);
        }
    }


    // ダイアログ作成
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_MinWidth);
        // Window features have to be requested before setContentView adds content, so this call
        // must stay ahead of the next line.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_team_id_menu);

        // Found inside the content set on the line above, so this lookup must come after
        // setContentView.
        listView = (ListView)dialog.findViewById(R.id.listView);
        // タップ時の制御
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // アクティビティに回答を返す
                listener.onTeamIdMenuDialogItemClick(position);
                // The listener is told the 0-based row position first, and the dialog closes
                // afterwards.
                dismiss();
            }
        });

        // ListViewに表示するデータは、ArrayAdapterを介してセットします
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.cell_cliniclist);

        // 呼び出し元からデータを受け取ってデータを作成
        int[] menuList = getArguments().getIntArray(TEAM_ID_MENU_DIALOG_SEND_KEY);

        // With no array, three fixed rows are shown and the width uses only the first label,
        // without comparing lengths.
        if(menuList == null){
            textWidthStr = getString(R.string.MySOSKaiin);
            adapter.add(getString(R.string.MySOSKaiin));
            adapter.add(getString(R.string.DataRestore));
            adapter.add(getString(R.string.RegisterClinic));
        } else {
            textWidthStr = "";
            // Labels are resolved in array order. For labels "AB", "ABCD", "XYZW", textWidthStr
            // ends as "ABCD", because the strict < keeps the first of equal lengths.
            for (int menu : menuList) {
                String str = getString(menu);
                adapter.add(str);

                if(textWidthStr.length() < str.length()){
                    textWidthStr = str;
                }
            }
        }

        // ListViewにAdapterをセット
        listView.setAdapter(adapter);

        return dialog;
    }


    // ダイアログサイズを変更
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // レイアウトファイルを読み込む
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        // The row layout is inflated only to read its text size and padding, and is never shown.
        // Width is the text width plus 4.5 times the left padding; with 200 px text and 10 px
        // padding that is 245. Height per row is 1.9 times the top padding plus the font spacing,
        // plus twice the top padding in total; with 10 px padding, 40 px spacing and 3 rows that
        // is (19+40)*3+20 = 197.
        TextView dummy = (TextView)inflater.inflate(R.layout.cell_cliniclist, null);

        // FontMetricsを呼び出すためにPaintだけ作成
        Paint paint = new Paint();
        // 計測用Paintにテキストサイズを設定
        paint.setTextSize(dummy.getTextSize());

        // ダイアログオブジェクト
        Dialog dialog = getDialog();
        // ダイアログのWindowを取得
        Window window = dialog.getWindow();
        // ダイアログのレイアウト情報を持つLayoutParams型オブジェクト
        WindowManager.LayoutParams lp = window.getAttributes();

        // 最も長い項目の幅を計算
        int textWidth = (int)paint.measureText(textWidthStr);

        // ダイアログ幅を計算
        lp.width = (int) (textWidth + dummy.getPaddingLeft() * 4.5);

        // Paintオブジェクトを使って１文字分の高さを計算
        float fontHeight = paint.getFontMetrics(null);

        // ダイアログ高を計算
        lp.height = (int) ((dummy.getPaddingTop() * 1.9 + fontHeight) * listView.getCount() + dummy.getPaddingTop() * 2);

        // 表示サイズを取得
        Display disp = getActivity().getWindowManager().getDefaultDisplay();
        // The screen height sets the vertical offset. lp.y is minus half the free space plus the
        // bottom of the header view. With a 1920 px screen, a 197 px dialog and the header ending
        // at 150, that is -861+150 = -711.
        Point size = new Point();
        disp.getSize(size);

        // 画面中央にする
        lp.x = 0;
        // ヘッダーバー部分を補正
        lp.y = -1 * (size.y - lp.height) / 2 +
                getDialog().getOwnerActivity().findViewById(R.id.include_header_back_layout).getBottom();

        // 作成したレイアウトパラメータをWindowにセットする
        dialog.getWindow().setAttributes(lp);
    }

    // ダイアログ外をタップしたときの処理
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling by tapping outside reports no row to the listener; it only closes the dialog.
        dismiss();
    }
}
