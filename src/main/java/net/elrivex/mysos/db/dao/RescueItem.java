/*
 * Holds one rescue request or notification with its location, requester details and nearby
 * facilities, and converts it to and from JSON using a "yyyy/MM/dd HH:mm:ss" date string. The JSON
 * constructor reads location and facility fields only when isRequest is true; Update fills them
 * later and sets isRequest to true. Parsing and serialising catch every exception and only log it,
 * so a bad or missing key leaves the fields after it at their defaults instead of failing.
 * Facilities are kept as two arrays, tagged 0 for group and 1 for universal, and getFacilitys
 * merges them.
 */
package net.elrivex.mysos.db.dao;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.util.LogEx;

import org.json.JSONArray;
import org.json.JSONObject;

public class RescueItem {

	public boolean isRequest;		// リクエストか通知か
	public Date date;				// 日付
	public String code;				// コード
	public String add;				// 住所
	public double lat, lon;			// 緯度経度
	public String name;				// 名前
	public int userStatus;			// ユーザーステータス
	public int principal;
	public RescueFacility[] group;	// グループ施設
	public RescueFacility[] universal; // 施設
	/**
	 * Defaults to 1 for items built from a code and date; the JSON constructor overwrites it from
	 * "count".
	 */
	public int count = 1;			// 回数

	public RescueItem(String cd, Date dt) {
		code = cd;
		// Copies the Date so that later changes to the caller's object do not alter this item; a
		// null dt throws here.
		date = new Date(dt.getTime());
	}

	public RescueItem(JSONObject jo) {
		try {
			isRequest = jo.getBoolean("isRequest");
			// Same pattern and Locale as toJSONObject, so a serialised date parses back. Parsing
			// uses the default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			date = sdf.parse(jo.getString("date"));
			code = jo.getString("code");
			// getInt and getString throw on a missing key, which aborts the rest of the
			// constructor and can leave group and universal null.
			count = jo.getInt("count");
			
			if (isRequest) {
				add = jo.getString("add");
				lat = jo.getDouble("lat");
				lon = jo.getDouble("lon");
				name = jo.getString("name");
				userStatus = jo.getInt("userStatus");
				principal = jo.getInt("principal");
				group = getFacility(jo.getJSONArray("gFac"), 0);
				universal = getFacility(jo.getJSONArray("fac"), 1);
			}
			else {
				// Notifications get empty arrays rather than null, so the JSON written back
				// contains empty gFac and fac lists.
				group = new RescueFacility[0];
				universal = new RescueFacility[0];
			}
		}
		catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	public void Update(JSONObject jo) {
		try {
			isRequest = true;
			// optString lets the address be absent here, unlike the constructor. Date, code and
			// count are left unchanged.
			add = jo.optString("add", "");
			lat = jo.getDouble("lat");
			lon = jo.getDouble("lon");
			name = jo.getString("name");
			userStatus = jo.getInt("userStatus");
			principal = jo.getInt("principal");
			group = getFacility(jo.getJSONArray("gFac"), 0);
			universal = getFacility(jo.getJSONArray("fac"), 1);
		}
		catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}

	/**
	 * Either array may be null after a failed parse and is then skipped. Group facilities come
	 * first, then universal ones.
	 */
	public RescueFacility[] getFacilitys() {
		List<RescueFacility> facilityList = new ArrayList<RescueFacility>();
		if (group != null) {
			for (RescueFacility fac: group) {
				facilityList.add(fac);
			}
		}
		if (universal != null) {
			for (RescueFacility fac: universal) {
				facilityList.add(fac);
			}
		}
		return facilityList.toArray(new RescueFacility[facilityList.size()]);
	}

	public void UpdateAddress(String ad) {
		add = ad;
	}



	private RescueFacility[] getFacility(JSONArray ja, int tag) {
		List<RescueFacility> facilityList = new ArrayList<RescueFacility>();
		// An entry that fails to parse is logged and skipped, so the result can be shorter than
		// ja.
		for (int i = 0; i < ja.length(); i++) {
			try {
				RescueFacility facility = new RescueFacility();
				JSONObject jo = ja.getJSONObject(i);
				
				facility.lat = jo.getDouble("lat");
				facility.lon = jo.getDouble("lon");
				facility.no = jo.getInt("no");
				facility.type = jo.getString("type");
				facility.name = jo.getString("name");
				facility.area = jo.getString("area");
				facility.add = jo.getString("add");
				facility.tel = jo.getString("tel");
				facility.url = jo.getString("url");
				facility.detail = jo.getString("detail");
				facility.opentime = jo.getString("opentime");
				facility.closetime = jo.getString("closetime");
				facility.holidaydetail = jo.getString("holidaydetail");
				facility.odflg = jo.getString("odflg");
				facility.src = jo.getString("src");
				facility.chd = jo.getString("chd");
				facility.updated = jo.getString("updated");
				// The tag records which source array the facility came from: 0 for gFac, 1 for
				// fac.
				facility.tag = tag;
				
				facilityList.add(facility);
			}
			catch (Exception e) {
				LogEx.d("MySOS", Log.getStackTraceString(e));
			}
		}
		return facilityList.toArray(new RescueFacility[facilityList.size()]);
	}

	/**
	 * Writes every field whatever isRequest is. The date is omitted when null, and then the JSON
	 * constructor fails when it reads this object back.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("isRequest", isRequest);
			if (date != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
				json.put("date", sdf.format(date));
			}
			json.put("code", code);
			json.put("lat", lat);
			json.put("lon", lon);
			json.put("name", name);
			json.put("userStatus", userStatus);
			json.put("principal", principal);
			json.put("count", count);
			json.put("gFac", toJSONArray(group));
			json.put("fac", toJSONArray(universal));
			json.put("add", add);
		}
		catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
		
		return json;
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}

	/**
	 * tag is not written; when the JSON is read back, getFacility restores it from the array the
	 * facility sits in.
	 */
	private JSONArray toJSONArray(RescueFacility[] fa) {
		JSONArray ja = new JSONArray();
		if (fa != null) {
			for (RescueFacility facility: fa) {
				JSONObject jo = new JSONObject();
				try {
					jo.put("lat", facility.lat);
					jo.put("lon", facility.lon);
					jo.put("no", facility.no);
					jo.put("type", facility.type);
					jo.put("name", facility.name);
					jo.put("area", facility.area);
					jo.put("add", facility.add);
					jo.put("tel", facility.tel);
					jo.put("url", facility.url);
					jo.put("detail", facility.detail);
					jo.put("opentime", facility.opentime);
					jo.put("closetime", facility.closetime);
					jo.put("holidaydetail", facility.holidaydetail);
					jo.put("odflg", facility.odflg);
					jo.put("src", facility.src);
					jo.put("chd", facility.chd);
					jo.put("updated", facility.updated);
					
					ja.put(jo);
				}
				catch (Exception e) {
					LogEx.d("MySOS", Log.getStackTraceString(e));
				}
			}
		}
		return ja;
	}

	
	public String getUserStatus(Context context) {
		String status = "";
		// Only codes 0, 1, 2 and 9 are mapped; any other value returns an empty string.
		switch (userStatus) {
		case 0:
			status = Common.getString(R.string.Step1Button1, context);
			break;
		case 1:
			status = Common.getString(R.string.Step1Button2, context) + "・" + Common.getString(R.string.Step3Button1, context);
			break;
		case 2:
			status = Common.getString(R.string.Step1Button2, context) + "・" + Common.getString(R.string.Step3Button2, context);
			break;
		case 9:	// unknown
			status = Common.getString(R.string.Unknown, context);
			break;
		}
		return status;
	}

	public static class RescueFacility {

		public double lat;
		public double lon;
		public int no;
		public String type;
		public String name;
		public String area;
		public String add;
		public String tel;
		public String url;
		public String detail;
		public String opentime;
		public String closetime;
		public String holidaydetail;
		public String odflg;
		public String src;
		public String chd;
		public String updated;
		public int tag;
	}
}
