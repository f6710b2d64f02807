/*
 * Parses a JSON examination response with Gson on a background thread, stores it through
 * ExaminationDao, and passes a status code to the listener on the UI thread. A response with
 * courses first runs the conditional erase, then inserts both the list rows and the course items.
 * A response without courses erases only when the DAO query returns null. beforeDataErase clears
 * the tables only while the team ID authenticated preference is true, and then sets it to false.
 */
package net.elrivex.mysos.task;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.elrivex.mysos.db.dao.ExaminationDao;
import net.elrivex.mysos.dto.clinic.ExaminationDto;
import net.elrivex.mysos.dto.clinic.ExaminationListDBDto;
import net.elrivex.mysos.listener.ExaminationDBListener;
import net.elrivex.mysos.util.PreferenceUtil;

/**
 * 検診データDB保存処理
 *
 */
public class ExaminationDBTask extends AsyncTask<Void, Void, Integer> {
    public ExaminationDBTask(Context context, String response_data, ExaminationDBListener listener) {
        this.context = context;
        this.listener = listener;
        this.response = response_data;
    }

    private ExaminationDBListener listener;
    private Context context;
    private String response;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Result codes: 0 when the inserts succeed or when nothing needed doing, 1 when either
        // insert returns false, and 2 when the response is empty and the DAO query returns null.
        int result = 0;

        ExaminationDto examinationDto = new Gson().fromJson(response, ExaminationDto.class);

        if (examinationDto.course.size() > 0) {
            // Any erase runs before the inserts, so old rows are removed before the new ones are
            // written.
            beforeDataErase();
            List<ExaminationListDBDto> list = new ArrayList<>();
            for (int i = 0; i < examinationDto.course.size(); i++) {
                // Each course becomes one list row, and the loop index i is passed last, which
                // records the course's position in the response.
                list.add(new ExaminationListDBDto(examinationDto.course.get(i).clinicid,
                        examinationDto.course.get(i).clinicname,
                        examinationDto.course.get(i).code,
                        examinationDto.course.get(i).name,
                        examinationDto.course.get(i).date,
                        examinationDto.course.get(i).age,
                        examinationDto.course.get(i).totalgrade.grade,
                        examinationDto.course.get(i).totalgrade.abnormality,
                        examinationDto.course.get(i).manualflg,
                        i)
                );
            }

            ExaminationDao dao = new ExaminationDao(context.getContentResolver());
            boolean listSuccess = dao.addAllExaminationList(list);

            ExaminationDao course_dao = new ExaminationDao(context.getContentResolver());
            // The course objects themselves are inserted as a second set, and both insert results
            // feed the warning check below.
            boolean coursesSuccess = course_dao.addAllExaminationItemList(examinationDto.course);


            if (!listSuccess || !coursesSuccess) {
                // データ挿入が全て成功してなければ警告
                result = 1;
            }
        } else {
            //  レスポンス0件でDB取得結果がない場合
            ExaminationDao dao = new ExaminationDao(context.getContentResolver());
            // Result 2 is set whenever the query returns null, even if beforeDataErase skips the
            // erase because the preference is false.
            if (null == dao.getExaminationListByClinicId()) {
                beforeDataErase();
                result = 2;
            }

        }
        return result;
    }

    /**
     * チームID認証済みの場合、DBの検診テーブルを全削除し、チーム認証フラグをOFFにする
     */
    private void beforeDataErase() {
        // Without the authenticated flag, nothing is deleted.
        if (!PreferenceUtil.getTeamIdAuthed(context)) {
            return;
        }
        ExaminationDao examinationDao = new ExaminationDao(context.getContentResolver());
        examinationDao.removeAllTable();
        // Clearing the flag means later runs skip the erase until something sets the flag again.
        PreferenceUtil.setTeamIdAuthed(context, false);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The listener runs on the UI thread and receives the code from doInBackground unchanged.
        listener.onFinishDB(result);
    }

}
