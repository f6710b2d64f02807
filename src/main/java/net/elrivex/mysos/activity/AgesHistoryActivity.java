/*
 * Lists the user's AGEs history records from the server and shows a web graph for them in an
 * embedded WebFragment. onCreate wires the header buttons, attaches or recovers the fragment and
 * then calls callGetAges, whose response fills mDateSet, switches between the list and the
 * empty-state text, and loads the graph URL. Tapping a row or the add button opens
 * AgesEditActivity with view_mode "1" or "0" under one request code, and only a RESULT_UPDATE
 * reply from it triggers another fetch.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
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
import net.elrivex.mysos.adapter.AgesHistoryAdapter;
import net.elrivex.mysos.dto.AgesHistoryDto;
import net.elrivex.mysos.fragment.WebFragment;
import net.elrivex.mysos.network.WebAPI;
import net.elrivex.mysos.network.response.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AgesHistoryActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Shared by the row-tap and add-button launches, so onActivityResult refetches the same way
     * after either.
     */
    private static final int REQUEST_AGES_DATA = 502;
    /**
     * The only result code onActivityResult reacts to; a cancelled or other result leaves the
     * shown data unchanged.
     */
    public static final int RESULT_UPDATE = 1;

    private ListView mList;
    private TextView tvNotList;
    /**
     * Replaced as a whole by each successful fetch and indexed by list position in onItemClick, so
     * it must be the same list the current adapter was built from.
     */
    private ArrayList<AgesHistoryDto> mDateSet;
    private WebFragment mWebFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ages_history);
        ImageButton imageButton = findViewById(R.id.img_back);
        ImageButton button = findViewById(R.id.header_add_button);
        TextView textView = findViewById(R.id.title);
        mList = findViewById(R.id.ages_list_layout);
        tvNotList = findViewById(R.id.ages_not_list_text);

        imageButton.setOnClickListener(this);
        button.setOnClickListener(this);
        button.setVisibility(View.VISIBLE);
        textView.setText("AGEs");

        // A new instance is built even on recreation, but there it is discarded in favour of the
        // restored one below.
        mWebFragment = WebFragment.newInstance("", false);
        // The fragment manager restores attached fragments on recreation, so adding again would
        // put a second one in the container: the restored one is used instead.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.ages_container, mWebFragment).commit();
        } else {
            mWebFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.ages_container);
        }
        // Runs on every creation, including recreation, so the list and graph are always fetched
        // fresh rather than restored.
        callGetAges();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getApplicationContext(), AgesEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("view_mode", "1");
        // The row position indexes mDateSet directly, which holds because setList builds the
        // adapter from this same list.
        bundle.putParcelable("ages_data", mDateSet.get(position));
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_AGES_DATA);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.header_add_button:
                Intent intent = new Intent(getApplicationContext(), AgesEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("view_mode", "0");
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_AGES_DATA);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AGES_DATA && resultCode == RESULT_UPDATE) {
            callGetAges();
        }
    }

    /**
     * Does nothing while mDateSet is null; otherwise each call builds a fresh adapter over the
     * current list.
     */
    private void setList() {
        if (mDateSet != null) {
            AgesHistoryAdapter adapter = new AgesHistoryAdapter(this, mDateSet);
            mList.setAdapter(adapter);
            mList.setOnItemClickListener(this);
        }
    }

    private void callGetAges() {
        // A new WebAPI per call, so the listeners below belong to this request only.
        final WebAPI webApi = new WebAPI(this);
        webApi.responseListener = new WebAPI.ResponseListener() {
            @Override
            public void onResponse(WebAPI.WebAPIs tag, JSONObject response) {
                if (webApi.CheckStatus(response)) {
                    try {
                        Gson gson = new Gson();
                        // getString throws JSONException when the key is absent, which lands in
                        // the catch below and shows the empty state.
                        mDateSet = gson.fromJson(response.getString("ages"), new TypeToken<Collection<AgesHistoryDto>>() {
                        }.getType());
                        if (mDateSet != null && mDateSet.size() > 0) {
                            mList.setVisibility(View.VISIBLE);
                            tvNotList.setVisibility(View.GONE);
                            String url = response.getString("graph");
                            // A graph path such as "/ages/1" becomes "ages/1", so the result is
                            // the base_uri string followed directly by the path without its
                            // leading slash.
                            if (url.startsWith("/")) {
                                url = url.substring(1);
                            }
                            url = getString(R.string.base_uri) + url;
                            mWebFragment.setUrlReload(url);
                            setList();
                        } else {
                            mList.setVisibility(View.GONE);
                            tvNotList.setVisibility(View.VISIBLE);
                            // An empty URL is passed so the graph from an earlier, non-empty fetch
                            // is not left on screen.
                            mWebFragment.setUrlReload("");
                        }
                    } catch (JSONException e) {
                        // A missing "ages" or "graph" key is shown exactly like an empty history.
                        mList.setVisibility(View.GONE);
                        tvNotList.setVisibility(View.VISIBLE);
                        mWebFragment.setUrlReload("");
                        e.printStackTrace();
                    }
                } else {
                    webApi.ShowError(response);
                }
            }

            @Override
            public void onError(WebAPI.WebAPIs tag, ErrorResponse error) {
                webApi.ShowError(error);
            }

            @Override
            public void onCancel(JSONObject data) {
            }
        };
        // After a token refresh the same GetAges request is simply sent again, reusing the
        // response listener above.
        webApi.refreshTokenListener = response -> webApi.GetAges();
        webApi.GetAges();
    }
}
