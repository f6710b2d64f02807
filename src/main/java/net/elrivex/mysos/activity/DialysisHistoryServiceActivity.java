/*
 * Screen that fetches dialysis history from the server with WebAPI.GetDialysis and parses the
 * "dialysis" field with Gson. It replaces the local dialysis table with the result and shows the
 * list, or a no-data text and hidden border when the list is empty. Errors go to WebAPI.ShowError.
 * After a token refresh, refreshTokenListener sends the same request again. Tapping a row opens
 * DialysisDetailActivity with that entry.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;

import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.DialysisListAdapter;
import net.elrivex.mysos.db.MySosDb;
import net.elrivex.mysos.dto.Dialysis;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;
import net.elrivex.mysos.util.LogEx;

import org.json.JSONException;
import org.json.JSONObject;

public class DialysisHistoryServiceActivity extends BaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView mList;
    private TextView tvNoData;
    private View vBorder;

    private ArrayList<Dialysis> mSetData;

    public DialysisListAdapter adapter;

    private MySosDb mySosDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialysis_history_service);

        mySosDb = getMySosDb();

        TextView title = (TextView) findViewById(R.id.title);
        ImageButton backBtn = (ImageButton) findViewById(R.id.img_back);

        mList = (ListView) findViewById(R.id.dialysis_list);
        tvNoData = findViewById(R.id.examination_no_data);
        vBorder = findViewById(R.id.border_line);

        title.setText(R.string.DialysisHistory);
        backBtn.setOnClickListener(this);

        getDialysis();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle data = new Bundle();
        // position matches mSetData because the adapter is built from that same list in the
        // response handler.
        data.putParcelable("dialysis_set_data", mSetData.get(position));
        Intent i = new Intent(this, DialysisDetailActivity.class);
        i.putExtras(data);
        startActivity(i);
    }

    /**
     * Both listeners are set on the WebAPI instance before the request is sent, so the response
     * and token-refresh callbacks reach this code.
     */
    private void getDialysis() {
        WebAPI webAPI = new WebAPI(this);

        webAPI.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs api, JSONObject response) {
                // When CheckStatus rejects the response, the database and the views stay as they
                // were.
                if (webAPI.CheckStatus(response)) {
                    Gson gson = new Gson();

                    try {
                        JSONObject jsonObject = response;

                        // The field is read as a JSON string and parsed into a list; Gson builds
                        // an ArrayList for a Collection type. A missing field throws
                        // JSONException, which is only logged.
                        mSetData = gson.fromJson(jsonObject.getString("dialysis"),
                                new TypeToken<Collection<Dialysis>>() {
                                }.getType());
                        // A JSON null gives null here, in which case the local table and the views
                        // are left unchanged.
                        if (mSetData != null) {
                            // The table is cleared before inserting, so the local copy matches the
                            // server list exactly.
                            mySosDb.clearDialysisHistory();
                            mySosDb.insertDialysisHistory(mSetData);

                            if (mSetData.size() > 0) {
                                adapter = new DialysisListAdapter(DialysisHistoryServiceActivity.this, mSetData);
                                mList.setVisibility(View.VISIBLE);
                                mList.setAdapter(adapter);
                                mList.setOnItemClickListener(DialysisHistoryServiceActivity.this);
                                vBorder.setVisibility(View.VISIBLE);
                                tvNoData.setVisibility(View.GONE);
                            } else {
                                mList.setVisibility(View.GONE);
                                vBorder.setVisibility(View.GONE);
                                tvNoData.setVisibility(View.VISIBLE);
                            }
                        }

                    } catch (JSONException e) {
                        LogEx.d("MySOS", Log.getStackTraceString(e));
                    }
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs api, ErrorResponse error) {
                webAPI.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject response) {

            }
        };

        // The refresh code is ignored; the same GetDialysis(true) request is simply sent again.
        webAPI.refreshTokenListener = code -> webAPI.GetDialysis(true);

        webAPI.GetDialysis(true);
    }
}
