/*
 * Shows an emergency guide screen with three tabs: adult and child symptom lists and a first-aid
 * tab. onCreate registers the tabs and keeps the activity in the static `me`, which the two nested
 * fragments pass to makeEmergency to build a scrolling list of items. Each tab change runs
 * clickTab, which toggles the info button and recolours the tab frames from the current tab index.
 * Tapping a list row opens PediatricEmergencyDetailActivity with the row index and tab index, and
 * a "finish" result from it closes this screen as well.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.DistributionActivity.ADULT_SW;
import net.elrivex.mysos.dialog.PediatricEmergencyDialogFragment;
import net.elrivex.mysos.fragment.NissekiViewControllerFragment;
import net.elrivex.mysos.util.LogEx;
import net.elrivex.mysos.util.Util;

public class PediatricEmergencyActivity extends BaseFragmentActivity implements View.OnClickListener
		, PediatricEmergencyDialogFragment.PediatricEmergencyDialogCallback
{
	/**
	 * Fragment tag under which the explanation dialog is shown.
	 */
	private static final String TAG_EMERGENCY_DIALOG = "TAG_EMERGENCY_DIALOG";

	FragmentTabHost tabHost = null;
	/**
	 * Request code for the detail screen, checked again in onActivityResult.
	 */
	private static final int REQUEST_DETAIL = 0;
	ImageButton imgEmergencyDailog = null;

	/**
	 * Set in onCreate before any tab is added, so the tab fragments can reach the activity from
	 * their static context when they build their views.
	 */
	public static PediatricEmergencyActivity me = null;
	
	private TextView mTitle;
    /**
     * Set on the first window focus so the one-time tab styling in onWindowFocusChanged runs once.
     */
    boolean firstFocus = false;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emergency);

		me = this;
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.EmergencyGuideTitle2);
		// Posted so that it runs after layout, when getLineCount reflects the real wrapping. A
		// title that wraps onto more than one line is reduced to 18sp.
		mTitle.post(new Runnable()
		{
			public void run()
			{
				if (mTitle.getLineCount() > 1)
				{
					mTitle.setTextSize(18.0F);
				}
			}
		});
		
		imgEmergencyDailog = (ImageButton) findViewById(R.id.info_Button);//説明アイコン

		tabHost = (FragmentTabHost) findViewById(R.id.tabhost);
		// The fragments of all tabs are placed in R.id.content through the support fragment
		// manager.
		tabHost.setup(this, getSupportFragmentManager(), R.id.content);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			public void onTabChanged(String tabId)
			{
				clickTab(tabId);
			}
		});

		LayoutInflater inflater = getLayoutInflater();
		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);

		TextView tabAdult = (TextView) inflater.inflate(R.layout.tab_textview_emergency, tabWidget, false);
		tabAdult.setText(R.string.Adult);
		TabHost.TabSpec tsAdult = tabHost.newTabSpec("Tab_1");
		tsAdult.setIndicator(tabAdult).setContent(new Intent(this, adultFragment.class));
		tabHost.addTab(tsAdult, adultFragment.class, null);

		TextView tabChild = (TextView) inflater.inflate(R.layout.tab_textview_emergency, tabWidget, false);
		tabChild.setText(R.string.Child);
		TabHost.TabSpec ts = tabHost.newTabSpec("Tab_2");
		ts.setIndicator(tabChild).setContent(new Intent(this, childFragment.class));
		tabHost.addTab(ts, childFragment.class, null);

		TextView tabFirstaid = (TextView) inflater.inflate(R.layout.tab_textview_emergency, tabWidget, false);
		tabFirstaid.setText(R.string.Firstaid2);
		ts = tabHost.newTabSpec("Tab_3");
		ts.setIndicator(tabFirstaid).setContent(new Intent(this, NissekiViewControllerFragment.class));
		tabHost.addTab(ts, NissekiViewControllerFragment.class, null);

		// The adult tab is added first and is therefore current here. This call applies the
		// initial icon visibility and frame colours.
		clickTab(tsAdult.getTag());

		// Walks the tab host's layout and hides every child of its FrameLayouts, leaving the tab
		// content to the fragments that FragmentTabHost attaches.
		for (int i = 0; i < tabHost.getChildCount(); i++)
		{
			if (tabHost.getChildAt(i) instanceof LinearLayout)
			{
				LinearLayout ll = (LinearLayout) tabHost.getChildAt(i);

				for (int j = 0; j < ll.getChildCount(); j++)
				{
					if (ll.getChildAt(j) instanceof TabWidget)
					{
						TabWidget tw = (TabWidget) ll.getChildAt(j);
					}
					if (ll.getChildAt(j) instanceof FrameLayout)
					{
						FrameLayout fl = (FrameLayout) ll.getChildAt(j);

						for (int k = 0; k < fl.getChildCount(); k++)
						{
							fl.getChildAt(k).setVisibility(View.GONE);
						}
					}
				}
			}
		}
		
		ImageButton btn = (ImageButton) findViewById(R.id.img_back);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		 // Hidden at start because the adult tab is shown first. clickTab makes it visible only on
		 // the child tab.
		 imgEmergencyDailog.setVisibility(View.INVISIBLE);
		 
		 imgEmergencyDailog.setOnClickListener(new View.OnClickListener()
		 {
			 @Override
			 public void onClick(View v)
			 {
				 Util.delayAlfaBack(v);
				 
				 PediatricEmergencyDialogFragment f = PediatricEmergencyDialogFragment.getInstance(new Bundle());
				 showDialogFragment(f, TAG_EMERGENCY_DIALOG);
			 }
		 });
	}

	
	/**
	 * Works only from tabHost.getCurrentTab() and never reads the tag. The tab index is compared
	 * with ADULT_SW ordinals, so the tab order must follow that enum's order. Example: index 1
	 * matches pediatrics and shows the info button, while index 2 (first aid) falls to the else
	 * branch and hides it.
	 */
	private void clickTab(String tag)
	{
		int currentTabIndex = tabHost.getCurrentTab();
		int colorLtGray = Util.getColorEx(getApplicationContext(), R.color.ltgray);
				
		//アイコン表示切替
        if(currentTabIndex == ADULT_SW.adult.ordinal())
        {
        	imgEmergencyDailog.setVisibility(View.INVISIBLE);
        }
        else if(currentTabIndex == ADULT_SW.pediatrics.ordinal())
        {
        	imgEmergencyDailog.setVisibility(View.VISIBLE);
        }
        else
        {
        	imgEmergencyDailog.setVisibility(View.INVISIBLE);
        }

		//枠色更新処理
		TabWidget tw = (TabWidget) tabHost.getCurrentTabView().getParent();
		// The current tab gets a white background and every other tab light gray, so the frame
		// follows the selection.
		for (int i = 0; i < tw.getChildCount(); i++)
		{
			if (i != currentTabIndex)
			{
				tw.getChildAt(i).setBackgroundColor(colorLtGray);
			}
			else
			{
				tw.getChildAt(i).setBackgroundColor(Util.getColorEx(getApplicationContext(), R.color.white));
			}
		}
	}

	public static class adultFragment extends Fragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Uses the static activity reference, so it depends on onCreate having run first.
			return makeEmergency(me, ADULT_SW.adult);
		}
	}

	public static class childFragment extends Fragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return makeEmergency(me, ADULT_SW.pediatrics);
		}
	}

	/**
	 * Builds one tab's content: a header with the urgency description, followed by a scrolling
	 * list with one row per entry of getPediatricList(adultSW). Each row's title and icon come
	 * from DistributionActivity by row index. The activity is each row's click listener, and the
	 * row index is stored as the view tag for onClick.
	 */
	public static LinearLayout makeEmergency(PediatricEmergencyActivity activity, ADULT_SW adultSW)
	{
		//ルートレイアウト
		LinearLayout rootLayout = new LinearLayout(activity);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		//説明テキストレイアウト
		LayoutInflater headerInflater = activity.getLayoutInflater();
		View headerView = headerInflater.inflate(R.layout.pediatric_emergency_detail, rootLayout, false);
		//戻るボタンレイアウト非表示
		View backButtonView = headerView.findViewById(R.id.include_header_back_layout);
		// The header layout includes its own back bar, which is hidden because the activity
		// already has one.
		backButtonView.setVisibility(View.GONE);
		//説明テキストを表示
		TextView textView = (TextView) headerView.findViewById(R.id.urgencyDescriptionTv);
		textView.setText(R.string.UrgencyDescription);
		textView.setVisibility(View.VISIBLE);
		
		rootLayout.addView(headerView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT
				, LinearLayout.LayoutParams.WRAP_CONTENT));

		//リストレイアウト
		LinearLayout listLayout = new LinearLayout(activity);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		// 3 combines SHOW_DIVIDER_BEGINNING (1) and SHOW_DIVIDER_MIDDLE (2), so separators are
		// drawn above the first row and between rows.
		listLayout.setShowDividers(3);
		listLayout.setDividerDrawable(activity.getResources().getDrawable(R.drawable.separator));
		listLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
		
		//スクロールレイアウト
		ScrollView scroll = new ScrollView(activity);
		int listSize = DistributionActivity.getPediatricList(adultSW).length;
		LayoutInflater inflater = activity.getLayoutInflater();
		
		for (int i = 0; i < listSize; ++i)
		{
			//項目レイアウト
			View listLayoutItemView = inflater.inflate(R.layout.pediatric_emergency_item, listLayout, false);
			
			//インデックス設定
			listLayoutItemView.setTag(Integer.valueOf(i));

			//タイトル設定
			TextView itemTextView = (TextView) listLayoutItemView.findViewById(android.R.id.text1);
	    	String text = DistributionActivity.getTitle(adultSW, i);
	    	Common.SetupTextView(Common.getString(text, activity), itemTextView);
			
			//アイコン表示
			ImageView iconAdultImageView;
			// Adult rows use the icon_adult view and child rows use icon_child.
			if(adultSW == ADULT_SW.adult)
			{
				iconAdultImageView = (ImageView) listLayoutItemView.findViewById(R.id.icon_adult);
				iconAdultImageView.setVisibility(View.VISIBLE);
			}
			else
			{
				iconAdultImageView = (ImageView) listLayoutItemView.findViewById(R.id.icon_child);
			}
			
			iconAdultImageView.setVisibility(View.VISIBLE);
			// The drawable is looked up by the name DistributionActivity returns, within this
			// app's package.
			iconAdultImageView.setImageResource(activity.getResources().getIdentifier(DistributionActivity.getImageName(adultSW, i), "drawable", activity.getPackageName()));
			
			//クリック追加
			listLayoutItemView.setOnClickListener(activity);
	
			listLayout.addView(listLayoutItemView);
		}
		
		scroll.addView(listLayout);
		
		rootLayout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		return rootLayout;
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	// Skips the styling when focus changes while the activity is closing.
    	if (isFinishing())
    	{
    		return;
    	}
    	
        if (hasFocus && !firstFocus)
        {
	        firstFocus = true;
	        
	        // Run on the first gain of focus only: the tab host gets a dark gray background and
	        // the tab strip under the tabs is turned off.
	        TabWidget tw = tabHost.getTabWidget();
	        tabHost.setBackgroundColor(Color.parseColor("#505050"));
	        
	        tw.setStripEnabled(false);
        }
    }

	@Override
	public void onPediatricEmergencyDialogPositive(Bundle bundle)
	{
		
	}

	@Override
	public void onClick(View v)
	{
        // 詳細ページに遷移する 
        Intent intent = new Intent(getApplicationContext(), PediatricEmergencyDetailActivity.class);
        // The tag is the Integer row index set in makeEmergency. It is sent as POSITION, and the
        // current tab index is sent as KEY_ADULT so the detail screen knows which list the row
        // came from.
        int tag = (Integer) v.getTag();
        intent.putExtra("POSITION", tag);
        
        int currentTabIndex = tabHost.getCurrentTab();
        intent.putExtra("KEY_ADULT", currentTabIndex);
		try {
			// A failure to start the detail screen is only logged, and the user stays on this
			// screen.
			startActivityForResult(intent, REQUEST_DETAIL);
		}
		catch (Exception e) {
			LogEx.d("MySOS", Log.getStackTraceString(e));
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the detail screen is cancelled with finish=true, the same result is passed on to
        // this activity's caller and this screen closes too, so a whole chain of screens can close
        // at once.
        if (requestCode == REQUEST_DETAIL && resultCode == RESULT_CANCELED
        		&& data != null && data.getBooleanExtra("finish",false))
        {
        		Intent intent = new Intent();
        		intent.putExtra("finish", true);
        		setResult(RESULT_CANCELED, intent);
	        	finish();
        }
    }
}
