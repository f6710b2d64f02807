/*
 * Shows the detail screen for one triage entry picked in DistributionActivity, in either its adult
 * or its pediatric set. setDealContentView loads the row table for the intent's POSITION extra and
 * sizes fonts and row heights from the screen. It then builds a scroll list of colored text rows
 * and composed banner images. Tapping a row that holds a target index rebuilds the whole screen
 * for that index, while the value "99" slides up the expandable panel that advancedEmergencyEdit
 * fills. setOpenAnime and setCloseAnime create their animations once and resize the scroll view
 * around the panel and a gray mask.
 */
package net.elrivex.mysos.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.DistributionActivity.ADULT_SW;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.util.Util;
import net.elrivex.mysos.view.CusGreenTextView;
import net.elrivex.mysos.view.CusPurpleTextView;
import net.elrivex.mysos.view.CusRedTextView;
import net.elrivex.mysos.view.CusWhiteTextView;
import net.elrivex.mysos.view.CusYellowTextView;
import net.elrivex.mysos.view.DealContentView;
import net.elrivex.mysos.view.ImageBuilder;

public class PediatricEmergencyDetailActivity extends BaseFragmentActivity {
	
	static final String BLACK_COMMAND = "C:000000";	// 黒文字指定
	static final String WHITE_COMMAND = "C:ffffff";	// 白文字指定
	static final String POINT_INSERT_POINT = ":0]";
	
	public static final String KEY_ADULT = "KEY_ADULT";		// 大人
	private static final String KEY_INTENT = "KEY_INTENT";	// インテント のkey
	
	private static final int REQUEST_NEAR_BY = 0;	// 近くのリクエスト
	private static final String TEL_START_STR = "#";	// リンクの起点になる文字
	
	/**
	 * Working copy of the launching intent. A row tap overwrites its POSITION extra, and
	 * onSaveInstanceState stores it, so a rebuild after rotation shows the last selected entry
	 * instead of the first one.
	 */
	Intent getIntent;
	RelativeLayout mainLayoutParent = null;

	private TextView mTitle, mSubTitle;
	
	LinearLayout mainLayout;		// 小児も大人も共通
	ScrollView scrollView;						
	/**
	 * Each row holds four columns: [0] is the color code ("0" to "3", anything else is white), [1]
	 * is the status, which picks the rendering ("0" banner image, "2" nothing, else a text row),
	 * [2] is a string key for strGet, and [3] is the tap target (a POSITION number, "99" for the
	 * panel, or empty for not tappable).
	 */
	String selectedList[][];		// 選択された項目
	LinearLayout advancedEmergency = null;		// 拡張エリア
	RelativeLayout shadowLayout = null;			// 灰色マスクのレイアウト
	View realShadow = null;		// 灰色マスク

	DistributionActivity.ADULT_SW adultSw = ADULT_SW.adult;	// 表示用
	float startY;							// downした時の座標格納用
	float startX;
	/**
	 * Index of the adult row whose banner resolves to urgency5. That row supplies the panel title,
	 * and every row after it goes into the panel instead of the scroll list.
	 */
	int advancedStart = 0;					// 拡張エリアの開始位置

	final int normalFontSize = 16;
	// 置換する文字
	private static final String [] convertStr = {
		"¥",	"*",	"+",	".",	"?",	"{",	"}",	"(",
		")",	"[",	"]",	"^",	"$",	"|"
	};
	// 置換した文字
	private static final String [] afterStr = {
		"\\\u00a5",		"\\*",	"\\+",	"\\.",	"\\?",	"\\{",
		"\\}",	"\\(",	"\\)",	"\\[",	"\\]",	"\\^",
		"\\$",	"\\|"
	};
	// 拡張エリアを開くボタンたち
	List<View> advButtons = null;
	/**
	 * Created lazily by setOpenAnime and reused by every open button and tappable row.
	 */
	Animation openAnime = null;	// 拡張エリアを開くアニメ
	/**
	 * Set once a downward drag has started the close animation, so later MOVE events of the same
	 * gesture don't restart it; ACTION_DOWN clears it.
	 */
	boolean closeAnimeStart = false;
	Animation closeAnime = null;	// 拡張エリアを閉じるアニメ
	
	public String strGet(int id) {
		return Common.getString(id, this);
	}
	
	public String strGet(String str) {
		return Common.getString(str, this);
	}


	
	/**
	 * On first launch the intent is copied, so putExtra on a row tap never alters the activity's
	 * own intent. After recreation the copy saved in onSaveInstanceState is restored instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 初回起動時
		if (savedInstanceState == null) {
			getIntent = getIntent();
			getIntent = new Intent(getIntent);
		
		// 端末回転等
		} else {
			getIntent = savedInstanceState.getParcelable(KEY_INTENT);
		}		

		setDealContentView();

	}
		
	// 載せるviewを作成
	private void setDealContentView() {
		
		// This method also runs again on every row tap after mainLayout.removeAllViews(). Each run
		// creates a new main layout and parent, rebuilds the panel and the mask, and calls
		// setContentView again.
		mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// 大人か子供かを取得 
		if (getIntent.getIntExtra(KEY_ADULT, ADULT_SW.adult.ordinal()) == ADULT_SW.adult.ordinal()) {
			// Only the adult ordinal, which is also the default when the extra is missing, selects
			// adult; any other value selects pediatrics.
			adultSw = ADULT_SW.adult;
		} else {
			adultSw = ADULT_SW.pediatrics;
		}		
		
		// 上段へヘッダ作成しviewにセット
		LayoutInflater inflater = this.getLayoutInflater();
		// attachToRoot is false, so the header only takes its layout params from mainLayout and is
		// added explicitly below with its own params.
		View headerView = inflater.inflate(R.layout.pediatric_emergency_detail, mainLayout, false);
		
		// 地図で検索のボタン設定
		View headerNearByBtn = headerView.findViewById(R.id.mapButton);
		// ボタン表示
		headerNearByBtn.setVisibility(View.VISIBLE);
		// ボタン設定
		headerNearByBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Util.delayAlfaBack(arg0);
				
				// 遷移
				Intent intent = new Intent(getApplicationContext(), NearbyActivity.class);
				// The result comes back in onActivityResult with REQUEST_NEAR_BY.
				startActivityForResult(intent, REQUEST_NEAR_BY);
				
			}
		});

		mainLayout.addView(headerView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// 選択された項目の一覧
		selectedList = DistributionActivity.getAllList(adultSw)[getIntent.getIntExtra("POSITION", -1)];
		
		// 画面サイズ取得
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int w = size.x;
		// w and h are full pixel dimensions, and all size formulas below scale from their product.
		int h = size.y;
		
		DisplayMetrics disp = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(disp);
        
        // 画面の対角インチ
		double inch = getInch();
		
		// Physical width in inches; only the scaledDensity 3.0 branch reads it.
		double dayInch = w / disp.xdpi;	// 画面幅（インチ）

		// 計算
		float screenArea = h * (float) w;
		// Grows linearly with pixel area: a screen area of 921600 px gives 95, and twice that area
		// gives 190.
		double urgencyHeight = (60.0f + 35.0f) * screenArea / 921600.0f;			// urgencyのy
		// Divided by the diagonal in inches, so two screens with the same pixel count get a
		// smaller font on the physically larger one. With area 921600 and a 4.8296995-inch
		// diagonal the result is exactly 18.
		double fontSize = screenArea * 18.0f / 921600.0f / (float) inch * 4.8296995f;			// fontサイズ
		// テキスト行の高さ
		double flagWidth = urgencyHeight;

		// 画面密度ごとにサイズを調整
		if ( disp.scaledDensity <= 0.75 ) {					
			// 最小値を満たすまで拡大
			while ( fontSize < 15.0 ) {
				// Grows by 10% a step until at least 15. From 10 that takes five steps (11, 12.1,
				// 13.31, 14.641, 16.105), and urgencyHeight grows by 1.07^5, about 1.40, over the
				// same steps.
				fontSize *= 1.1;
				urgencyHeight *= 1.07;
				flagWidth *= 1.09;

			}			
		} else if ( disp.scaledDensity == 1.0 ) {
			// Exact float comparison, so only a scaledDensity of exactly 1.0 lands here. Other
			// values between 0.75 and 1.5 fall through to the hdpi branch.
			while ( fontSize < 20.0 ) {
				fontSize *= 1.1;
				urgencyHeight *= 1.02;
				flagWidth *= 1.04;
			}

		} else if ( disp.densityDpi == 213 ) {
		  // Same growth as the 1.0 branch, selected by densityDpi instead of scaledDensity.
		  while ( fontSize < 20.0 ) {
		    fontSize *= 1.1;
		    urgencyHeight *= 1.02;
		    flagWidth *= 1.04;
		  }

		} else if ( disp.scaledDensity <= 1.5 ) {
			// hdpi
			flagWidth = urgencyHeight * 410.0 / disp.densityDpi;
			// flagWidth must be taken from urgencyHeight before this line overwrites it. For
			// example, urgencyHeight 190 at 240 dpi gives flagWidth 324.6 and urgencyHeight 277.1.
			urgencyHeight = 350.0 * urgencyHeight / disp.densityDpi;
			// On these screens the font is fixed at 16 whatever the area-based value was.
			fontSize = 16.0;
		} else if ( disp.scaledDensity == 2.0 ) {
			flagWidth = urgencyHeight * 410.0 / disp.densityDpi;
			urgencyHeight = 350.0 * urgencyHeight / disp.densityDpi;
		} else if ( disp.scaledDensity == 3.0 ) {
			flagWidth = urgencyHeight * 410.0 / disp.densityDpi;
			urgencyHeight = 350.0 * urgencyHeight / disp.densityDpi;
			// Scales the font by 240/densityDpi; at 480 dpi it is halved.
			fontSize = fontSize * 240.0 / disp.densityDpi;
			if ( dayInch < 2.3622048 ) {	// 6cm
				// Screens narrower than the 6 cm threshold lose 4 more font units.
				fontSize -= (8 / 2);			// 画面サイズによる余白を対処
			}
		} else {
			// その他
			flagWidth = urgencyHeight;
			// Here flagWidth keeps the unscaled urgencyHeight, while urgencyHeight itself is
			// scaled by 400/densityDpi.
			urgencyHeight = 400.0 * urgencyHeight / disp.densityDpi;
			fontSize = fontSize * 240.0 / disp.densityDpi;
		}

		// スクロールする中身のレイアウト
		LinearLayout flagLayout = new LinearLayout(this);
		flagLayout.setOrientation(LinearLayout.VERTICAL);
		
		// スクロールビュー作成
		scrollView = new ScrollView(this);
		
		DealContentView textView, flagTextView;
		int length = selectedList.length;
		// Reset on every rebuild. A setAdvButton call creates the list again when a banner row
		// appears.
		advButtons = null;
		// 拡張エリアに表示する項目があるか
		boolean hasAdvanced = false;
		for (int i = 0; i < length; i++) {
			
			// 色ごとのビューを作成
			if (selectedList[i][0].equals("0")) {			//紫
				textView = new CusPurpleTextView(this);
				flagTextView = new CusPurpleTextView(this);
			} else if (selectedList[i][0].equals("1")) {	// 赤
				textView = new CusRedTextView(this);
				flagTextView = new CusRedTextView(this);
			} else if (selectedList[i][0].equals("2")) {	// 黄
				textView = new CusYellowTextView(this);
				flagTextView = new CusYellowTextView(this);
			} else if (selectedList[i][0].equals("3")) {	// 緑
				textView = new CusGreenTextView(this);
				flagTextView = new CusGreenTextView(this);
			} else {											// 白
				textView = new CusWhiteTextView(this);
				flagTextView = new CusWhiteTextView(this);
			}
			
			// The view id is the row index, so the click listener below can find its row through
			// v.getId().
			textView.setId(i);
			// 状態設定
			textView.setStatus(selectedList[i][1]);
			// テキスト設定
			textView.setText(Html.fromHtml(strGet(selectedList[i][2])));

			// 大人でタップできる項目か
			boolean adultAdvanced = false;

			// A non-empty target column makes the row tappable. In adult mode it also gets link
			// styling and no leading dot.
			if (!selectedList[i][3].equals("")) {
				
				textView.setClickable(true);
				if (adultSw == ADULT_SW.adult) adultAdvanced = true;
				textView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Reads the list when the click happens. Every rebuild reassigns both
						// selectedList and the ids, so they stay in step.
						String str = ((selectedList)[v.getId()])[3];
						// 拡張エリアを開く場合
						if (str.equals("99")) {
			
							Util.delayAlfaBack(v);
							setOpenAnime();
							
							// The check keeps a second tap from replaying the open animation while
							// the panel is already shown.
							if (advancedEmergency.getVisibility() != View.VISIBLE)
								advancedEmergency.startAnimation(openAnime);

							return;
						}

						// Any target other than "99" must parse as an int, or parseInt throws
						// NumberFormatException. The new POSITION then drives a full rebuild.
						getIntent.putExtra("POSITION", Integer.parseInt(str));
						// 中身空にして
						mainLayout.removeAllViews();
						// 再セット
						setDealContentView();
						
					}

				});

			}
			
			// 色設定
			textView.setColor(selectedList[i][1]);
			// 高さ設定
			textView.setHeight((int)urgencyHeight);
			// テキスト揃え
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			// 画像の基準高さ（横幅417に対する値）
			double baseHeight = 208.0;

			// Status "0" rows become a banner image. The drawable id comes from the name the
			// colored view reports, and getIdentifier returns 0 when no drawable has that name.
			if (selectedList[i][1].equals("0")) {
				int id = getResources().getIdentifier(textView.getImageName(), "drawable", getPackageName());
								
				ImageView imageView = new ImageView(this);
				Drawable image;
				ImageBuilder flagImage;

				// For adults a background bitmap is composed: a solid color fill with a picture
				// drawn at the bottom right. Both switches below then key on the drawable id.
				if (adultSw == ADULT_SW.adult) {
					// 画像の表示倍率
					double imageScale = 0.6;
					// 背景色
					int backColor;
					// 画像
					int bitmapId;

					switch (id) {
					case R.drawable.urgency2:
						backColor = 0xFFD4141A;
						bitmapId = R.drawable.adult_urgency_01;
						break;
					case R.drawable.urgency3:
						baseHeight = 260.0;
						backColor = 0xFFF39800;
						bitmapId = R.drawable.adult_urgency_02;
						imageScale = 0.5;
						break;
					case R.drawable.urgency4:
						backColor = 0xFF517549;
						bitmapId = R.drawable.adult_urgency_03;
						baseHeight = 224.64000000000001;
						break;
					case R.drawable.urgency5:
						// ここから先は拡張エリアに表示する
						advancedStart = i;
						// Setting i to length makes the loop's i++ end iteration. The continue
						// skips the rest of this pass, so neither this row nor any later row is
						// added to the scroll list.
						i = length;
						hasAdvanced = true;
						continue;
					default:
						backColor = 0;
						bitmapId = 0;
						break;
					}

					// 画像のサイズ取得用
					image = Util.getDrawableEx(getApplicationContext(), id);
					Bitmap back = BitmapFactory.decodeResource(getResources(), bitmapId);

					// 背景作成
					int backHeight = (int) ((double) w * (baseHeight / 417.0));
					// Keeps the 417-wide reference aspect at the full screen width. For w 1080 and
					// baseHeight 208 this gives 538 px.
					Bitmap backLayout = Bitmap.createBitmap(w, backHeight, Bitmap.Config.RGB_565);
					Canvas backCanvas = new Canvas(backLayout);
					backCanvas.drawColor(backColor);

					if(back != null) {
						int backh = back.getHeight();
						int backw = back.getWidth();
						// 画像を右下に配置
						Rect src2 = new Rect(0, 0, backw, backh);
						// The destination is anchored to the right and bottom edges, with height
						// imageScale*backHeight and proportional width. For backHeight 538 at
						// scale 0.6 the top edge lands at 215.2.
						RectF dst2 = 
								new RectF(
										(float) ((double) w - backw * ((double) backHeight / (double) backh) * imageScale),
										(float) ((double) backHeight - imageScale * backHeight),
										(float) w, backHeight);
						Paint pt2 = new Paint();
						pt2.setAntiAlias(true);
						backCanvas.drawBitmap(back, src2, dst2, pt2);

						flagImage = new ImageBuilder(backLayout);
					} else {
						flagImage = new ImageBuilder(backLayout);
					}
				} 

				/* *
				 * 子供の場合
				 */
				else {
					image = Util.getDrawableEx(getApplicationContext(), id);
					// For children the urgency drawable itself is the banner base, and the decoded
					// bitmap is recycled right after being passed to ImageBuilder.
					Bitmap back = BitmapFactory.decodeResource(getResources(), id);
					flagImage = new ImageBuilder(back);
					releaseBitmap(back);
				}

				// 重ねる文字列
				String rs, re, str_temp;		// rs:title, re:subtitle
				double per1, per2;
				ImageBuilder imageBuilder1, imageBuilder2;

				// Overlays a title and a subtitle. Each DrawImageUV position is a fraction of the
				// 417-wide, baseHeight-high reference, so the text tracks the banner at any screen
				// width.
				switch (id) {
				case R.drawable.urgency1:	// 心肺
					imageBuilder1 = new ImageBuilder(strGet(R.string.ResuscitationTitle), Color.WHITE, 88, 0, false, disp.scaledDensity);
					flagImage.DrawImageUV(imageBuilder1.getBitmap(), 10.0 / 417.0, 10.0 / baseHeight, 370.0 / 417.0, 52.0 / baseHeight);
					// Each rendered text bitmap is recycled as soon as it has been drawn onto the
					// banner.
					releaseBitmap(imageBuilder1.getBitmap());

					imageBuilder2 = new ImageBuilder(insertPoint(strGet(R.string.ResuscitationSubTitle)), Color.WHITE, 88, 0, false, disp.scaledDensity);
					flagImage.DrawImageUV(imageBuilder2.getBitmap(), 12.0 / 417.0, 70.0 / baseHeight, 252.0 / 417.0, 190.0 / baseHeight);
					releaseBitmap(imageBuilder2.getBitmap());
					break;

				case R.drawable.urgency2:	// 救急
					if (adultSw == ADULT_SW.adult) {
						rs = strGet(R.string.asap);
						re = insertPoint(strGet(R.string.EmergencySubTitle));
						// 言語設定から改行位置調整
						if (Common.localeIsLatin(getApplicationContext())) {
							str_temp = rs.replace("\u0028", "\n\u0028");
							rs = str_temp.replace("\uff08","\n\uff08");
						} else {
							str_temp = rs.replace("\u0029", "\u0029\n");
							rs = str_temp.replace("\uff09","\uff09\n");
						}
						per1 = 0.01;
						per2 = 1.5;
					} else {
						rs = strGet(R.string.EmergencyTitle);
						re = insertPoint(strGet(R.string.EmergencySubTitle));
						per1 = 1.0;
						per2 = 1.0;
					}

					imageBuilder1 = new ImageBuilder(rs, Color.WHITE, 88, 0, false, disp.scaledDensity);
					// per1 0.01 shrinks the first two fractions almost to zero (10/41700, about
					// 0.00024). per2 1.5 stretches the fourth to 78/baseHeight instead of
					// 52/baseHeight.
					flagImage.DrawImageUV(imageBuilder1.getBitmap(), 10.0 / (417.0 / per1), 10.0 / (baseHeight / per1), 370.0 / 417.0, 52.0 / (baseHeight / per2));
					releaseBitmap(imageBuilder1.getBitmap());

					imageBuilder2 = new ImageBuilder(re, Color.WHITE, 88, 0, false, disp.scaledDensity);
					flagImage.DrawImageUV(imageBuilder2.getBitmap(), 12.0 / 417.0, 70.0 / baseHeight, 274.0 / 417.0, 203.0 / baseHeight);
					releaseBitmap(imageBuilder2.getBitmap());
					break;
					
				case R.drawable.urgency3:	// 準急
					if (adultSw == ADULT_SW.adult) {
						rs = strGet(R.string.afewhours);
					} else {
						rs = strGet(R.string.QuasiTitle);
					}
					re = insertPoint(strGet(R.string.QuasiSubTitle));

					imageBuilder1 = new ImageBuilder(rs, Color.WHITE, 88, 0, false, disp.scaledDensity);
					// These fractions use a fixed 208 rather than baseHeight, even though the
					// adult urgency3 branch sets baseHeight to 260.
					flagImage.DrawImageUV(imageBuilder1.getBitmap(), 10.0 / 417.0, 10.0 / 208.0, 370.0 / 417.0, 77.0 / 208.0);
					releaseBitmap(imageBuilder1.getBitmap());

					imageBuilder2 = new ImageBuilder(re, Color.WHITE, 88, 0, false, disp.scaledDensity);
					flagImage.DrawImageUV(imageBuilder2.getBitmap(), 12.0 / 417.0, 70.0 / 208.0, 274.0 / 417.0, 203.0 / 208.0);
					releaseBitmap(imageBuilder2.getBitmap());
					break;

				case R.drawable.urgency4:	// 低
					if (adultSw == ADULT_SW.adult) {
						rs = strGet(R.string.notconsulted);
						// The adult subtitle swaps the black color command for white. The
						// pediatric urgency5 branch below does the reverse for its black text.
						re = insertPoint(strGet(R.string.NonSubTitle)).replace(BLACK_COMMAND, WHITE_COMMAND);
					} else {
						rs = strGet(R.string.LowTitle);
						re = insertPoint(strGet(R.string.LowSubTitle));
					}

					imageBuilder1 = new ImageBuilder(rs, Color.WHITE, 88, 0, false, disp.scaledDensity);
					flagImage.DrawImageUV(imageBuilder1.getBitmap(), 10.0 / 417.0, 10.0 / baseHeight, 380.0 / 417.0, 66.0 / baseHeight);
					releaseBitmap(imageBuilder1.getBitmap());

					imageBuilder2 = new ImageBuilder(re, Color.WHITE, 88, 0, false, disp.scaledDensity);
					flagImage.DrawImageUV(imageBuilder2.getBitmap(), 12.0 / 417.0, 70.0 / baseHeight, 274.0 / 417.0, 203.0 / baseHeight);
					releaseBitmap(imageBuilder2.getBitmap());
					break;

				case R.drawable.urgency5:	// 非緊急
					// Adult urgency5 rows never get here, because the first switch continued the
					// loop, so only pediatric rows draw this text.
					if (adultSw != ADULT_SW.adult) {
						imageBuilder1 = new ImageBuilder(strGet(R.string.NonTitle), Color.BLACK, 88, 0, false, disp.scaledDensity);
						flagImage.DrawImageUV(imageBuilder1.getBitmap(), 10.0 / 417.0, 10.0 / baseHeight, 380.0 / 417.0, 60.0 / baseHeight);
						releaseBitmap(imageBuilder1.getBitmap());

						re = insertPoint(strGet(R.string.NonSubTitle)).replace(WHITE_COMMAND, BLACK_COMMAND);
						imageBuilder2 = new ImageBuilder(re, Color.BLACK, 88, 0, false, disp.scaledDensity);
						flagImage.DrawImageUV(imageBuilder2.getBitmap(), 12.0 / 417.0, 70.0 / baseHeight, 274.0 / 417.0, 203.0 / baseHeight);
						releaseBitmap(imageBuilder2.getBitmap());
					}
					break;
				default:
					break;
				}

				// 画像設定
				imageView.setImageBitmap(flagImage.getBitmap());
				imageView.setClickable(true);
				imageView.setScaleType(ScaleType.FIT_XY);

				// 画面幅に合わせた高さ
				int pixelX = w;
				// Height follows the drawable's aspect at screen width, in integer math. A 417x208
				// drawable at w 1080 gives 538.
				int pixcelYScaleUp = image.getIntrinsicHeight() * pixelX / image.getIntrinsicWidth();

				// 画像配置
				flagLayout.addView(imageView, new LinearLayout.LayoutParams(pixelX, pixcelYScaleUp));
				
				// アドバンストエリアのボタン
				setAdvButton(0, flagLayout);
				
			} else if (!selectedList[i][1].equals("2")) {
				
				// Status "2" rows get no view at all. Other non-image statuses become a line of a
				// colored strip, a dot and the text.
				textView.setTextSize(normalFontSize);
				// 行頭の色付きスペース+点+テキストを含む行
				LinearLayout lineFlagLayout = new LinearLayout(this);
				lineFlagLayout.setOrientation(LinearLayout.HORIZONTAL);
				
				// 行頭の色付きスペース
				TextView spaceTextView = new DealContentView(this);

				// Two spaces sized by fontSize set the width of the colored strip.
				spaceTextView.setText("  ");
				spaceTextView.setHeight((int)flagWidth);
				spaceTextView.setTextSize((int)fontSize);
				// parseColor throws IllegalArgumentException if the view's color string is not a
				// valid color.
				spaceTextView.setBackgroundColor(Color.parseColor(textView.getColor()));
				
				// 点表記
				flagTextView.setHeight((int)flagWidth);
				// 状態設定
				flagTextView.setStatus(selectedList[i][1]);
				// 色設定
				flagTextView.setColor(selectedList[i][1]);
				
				// 文字が入っていて、タップできる大人向け項目でないとき
				if (!textView.getText().toString().equals("") && adultAdvanced == false) {
					// A middle dot marks non-empty rows that are not adult links.
					flagTextView.setText("\u30FB");
				} else {
					flagTextView.setText("");
				}

				flagTextView.setTextSize((int)fontSize);

				// 左寄せ
				flagTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				
				// レイアウトへセット
				lineFlagLayout.addView(spaceTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				lineFlagLayout.addView(flagTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				
				// タップできる項目はリンク色で大きく
				if (adultAdvanced) {
					// Adult tappable rows are set apart from plain rows only by this color and the
					// larger size.
					textView.setTextColor(0xFF007AFF);
					textView.setTextSize(24);
				}

				lineFlagLayout.addView(textView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				// Each text line is exactly flagWidth tall, the same as the strip and the dot.
				flagLayout.addView(lineFlagLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ((int)flagWidth)));
			}

		}
		
		// When no urgency5 banner was met, the panel has no content, so every open button is
		// hidden.
		if (!hasAdvanced) {
			for (View v : advButtons) {
				v.setVisibility(View.GONE);
			}
		}
		
		TextView templeteTv = new TextView(this);
		templeteTv.setTextSize(((int)fontSize));
		// The extra notice text is filled only for pediatrics with country "JP". Otherwise it
		// stays empty, FindLinkStr returns "", and the view is hidden below.
		String usSetting = PreferenceUtil.getCountry(getApplicationContext());
		if (adultSw == ADULT_SW.pediatrics && usSetting.equals("JP")) {
			templeteTv.setText(Html.fromHtml(strGet(R.string.Child8000)));
		}
		Resources res = getResources();
		int padLeft = res.getDimensionPixelSize(R.dimen.sideMargin);
		int padRigth = res.getDimensionPixelSize(R.dimen.sideMargin);
		int padTop = res.getDimensionPixelSize(R.dimen.elementMarginHalf);
		int padBottom = res.getDimensionPixelSize(R.dimen.elementMarginHalf);
		templeteTv.setPadding(padLeft, padTop, padRigth, padBottom);
		templeteTv.setTextColor(Color.BLACK);
		
		// 電話番号部分をリンクにする
		String urlStr = "";
		// getParent() is null unless this activity is embedded in another. An embedded activity
		// skips the linking and always shows the view.
		if (getParent() == null) {
			urlStr = templeteTv.getText().toString();
			urlStr = FindLinkStr(urlStr);
			if (!urlStr.isEmpty()) {
				// The pattern is the text from the first '#' onward, escaped to match itself
				// literally. The transform filter sends every match to the same fixed page.
				Linkify.addLinks(templeteTv, Pattern.compile(urlStr), "http://www.mhlw.go.jp/topics/2006/10/tp1010-3.html", null,
						new Linkify.TransformFilter() {
					
					@Override
					public String transformUrl(Matcher match, String url) {
						return "http://www.mhlw.go.jp/topics/2006/10/tp1010-3.html";
					}
				});
			} else {
				templeteTv.setVisibility(View.GONE);
			}
		}
		flagLayout.addView(templeteTv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// スクロール要素に追加
		scrollView.addView(flagLayout);
		// 共通レイアウトに追加
		mainLayout.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// 親レイアウト
		mainLayoutParent = (RelativeLayout) getLayoutInflater().inflate(R.layout.pediatric_emergency_detail_parent, null);
		
		// 灰色マスク
		shadowLayout  = (RelativeLayout) getLayoutInflater().inflate(R.layout.pediatric_emergency_advanced_mask, null);
		realShadow = shadowLayout.findViewById(R.id.gray_out_mask);
		realShadow.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setCloseAnime();
					// Lifting a finger on the mask closes the panel. Returning true consumes every
					// event, so nothing reaches the content below.
					advancedEmergency.startAnimation(closeAnime);
				}
				return true;
			}
		});
		
		// 下のビューへタップを通さない
		realShadow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		// Index order matters: the content goes at 0 and the mask at 1, drawn above it.
		mainLayoutParent.addView(mainLayout, 0);
		mainLayoutParent.addView(shadowLayout, 1);
		advancedEmergency = (LinearLayout) mainLayoutParent.findViewById(R.id.advanced_emergency);
		// Has to run after the row loop, which sets advancedStart and the selectedList contents
		// the panel reads.
		advancedEmergencyEdit(advancedEmergency, fontSize);
		
		// 親レイアウトセット
		this.setContentView(mainLayoutParent);
		
		// タイトル
		int selectPos = getIntent.getIntExtra("POSITION", -1);
		// findViewById works only after setContentView above, since the header lives inside the
		// new parent.
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(strGet(DistributionActivity.getTitle(adultSw, selectPos)));
		
		// サブタイトル
		mSubTitle = ((TextView) findViewById(R.id.subtitle));
		String subTitle = strGet(DistributionActivity.getSubTitle(adultSw, selectPos));
		// Common.certCheck decides whether the subtitle is shown at all.
		if (Common.certCheck(subTitle)) {
			mSubTitle.setVisibility(View.VISIBLE);
			mSubTitle.setText(subTitle);
		} else {
			mSubTitle.setVisibility(View.GONE);
		}
		
		// タイトルが複数行になる場合は文字を小さく
		mTitle.post(new Runnable() {
			
			@Override
			public void run() {
				// Runs after layout so getLineCount reflects the wrapped title. Both texts drop to
				// 18 together.
				if (mTitle.getLineCount() > 1) {
					mTitle.setTextSize(18);
					mSubTitle.setTextSize(18);
				}
			}
		});
		
		// 戻るボタン設定
		ImageButton backBtn = (ImageButton) findViewById(R.id.img_back);
		
		backBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				finish();
				
			}
		});

	}
	
	
	private String insertPoint(String str) {
		
		// The Signs label gets a newline, then its ASCII brackets become full-width ones before
		// the text is appended. A label "[X]" yields "［X］\n" + str; "]" is replaced only where a
		// newline follows it.
		String baseStr = strGet(R.string.Signs) + "\n";
		
		// 括弧を全角に置換
		baseStr = baseStr.replace("[", "\uff3b");
		baseStr = baseStr.replace("]\n", "\uff3d\n");
		StringBuilder builder = new StringBuilder(baseStr);
		builder.append(str);
		
		return builder.toString();
		
	}
	
	
	/**
	 * An id of 0 only makes sure the list exists. A nonzero id is an ARGB color, converted by
	 * Util.argb8888ToRgb565 for the background of a new open button added to flagLayout.
	 */
	void setAdvButton(int id, LinearLayout flagLayout) {
		
		if (advButtons == null) {
			advButtons = new ArrayList<>();
		}
		
		if (id != 0) {
			setOpenAnime();
			
			// レイアウト作成
			LayoutInflater inflater =
					getLayoutInflater();
			View v =
					inflater.inflate(R.layout.pediatric_emergency_advanced_button, null);
			
			// アドバンストボタン初期化、タップ時の動作設定
			View advanceButton = v.findViewById(R.id.advanced_button);
			
			// ボタン設定
			v.setBackgroundColor(Util.argb8888ToRgb565(id));
			advanceButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Util.delayAlfaBack(v);
					// ウィンドウ表示
					if (advancedEmergency.getVisibility() != View.VISIBLE)
						advancedEmergency.startAnimation(openAnime);
					
				}
			});
			
			// Kept in the list so the loop after the rows can hide every button when there is no
			// panel.
			advButtons.add(v);
			
			// 配置
			flagLayout.addView(v);

		}
	}

	
	/**
	 * Returns at once after the first call, so the listener is attached only once. It reads the
	 * fields at callback time, so after a rebuild it works on the current panel and scroll view.
	 */
	void setOpenAnime() {
		
		 // アニメーションの作成
		if (openAnime == null) {
			openAnime = AnimationUtils.loadAnimation(
					PediatricEmergencyDetailActivity.this, R.anim.advanced_open
					);
		} else {
			return;
		}
		
		openAnime.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				// The panel and the mask become visible as the slide starts.
				advancedEmergency.setVisibility(View.VISIBLE);
				realShadow.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// 拡張エリアの分だけスクロールビューを縮める
				int h = scrollView.getHeight() - advancedEmergency.getHeight();
				
				MarginLayoutParams mlp = (MarginLayoutParams) scrollView.getLayoutParams();
				mlp.height = h;
				
				scrollView.setLayoutParams(mlp);
				scrollView.invalidate();
			}
		});
		
	}
	
	
	/**
	 * Same one-time setup as setOpenAnime.
	 */
	void setCloseAnime() {
		// アニメーションの作成
		if (closeAnime == null) {
			closeAnime = AnimationUtils.loadAnimation(
					PediatricEmergencyDetailActivity.this, R.anim.advanced_close
					);
		} else {
			return;
		}
		
		closeAnime.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				// 灰色を非表示にし、スクロールビューを元の高さに戻す
				int h = scrollView.getHeight() + advancedEmergency.getHeight();

				realShadow.setVisibility(View.INVISIBLE);
				
				MarginLayoutParams mlp = (MarginLayoutParams) scrollView.getLayoutParams();
				mlp.height = h;
				scrollView.setLayoutParams(mlp);
				
				scrollView.invalidate();
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Hiding only at the end lets the slide-out stay visible while it runs.
				advancedEmergency.setVisibility(View.INVISIBLE);
			}
		});
		
	}
	
	
	/**
	 * Only adults get the panel. It starts INVISIBLE rather than GONE, so it keeps its layout
	 * height, which the open and close listeners add or subtract.
	 */
	private void advancedEmergencyEdit(LinearLayout advancedEmergency, double fontSize) {
		// 拡張エリアは大人のみ
		if (adultSw == ADULT_SW.adult) {
		} else {
			advancedEmergency.setVisibility(View.GONE);
			return;
		}
		
		advancedEmergency.setVisibility(View.INVISIBLE);
		TextView closeBtn = ((TextView) advancedEmergency.findViewById(R.id.advanced_close_button));
		double textSize = 1.5;
		// The close button text is 1.5 times the computed font size.
		closeBtn.setTextSize((float) (fontSize * textSize));
		// ボタン初期化
		setCloseAnime();
		closeBtn.setOnClickListener(new OnClickListener() {
						
					@Override
					public void onClick(View arg0) {
					
						Util.delayAlfaBack(closeBtn);
						advancedEmergency.startAnimation(closeAnime);
					}
				});
		
		advancedEmergency.setOnTouchListener(new OnTouchListener() {
					
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							
							// Returning true on DOWN is what lets this view receive the MOVE
							// events that follow.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								startX = event.getX();
								startY = event.getY();
								closeAnimeStart = false;
								return true;
							} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
								// ある程度下へ移動したときだけ閉じる
								if (startY < event.getY() - 20 && closeAnimeStart == false) {
									// Closes only when the finger has moved more than 20 px below
									// where it went down, and at most once per gesture.
									advancedEmergency.startAnimation(closeAnime);
									closeAnimeStart = true;
									return true;
								}
							}
							
							// Upward or small moves return false and are not consumed.
							return false;
						}
		});
		
		TextView tv = ((TextView) advancedEmergency.findViewById(R.id.advanced_title));
		// The row at advancedStart is the panel title, with a leading space.
		tv.setText(" " + strGet(selectedList[advancedStart][2]));
		// 長いタイトルは文字を小さく
		if (tv.length() > 29) {
			// The length counts the leading space. Over 29 characters the scale is 1.2, 28 to 29
			// gives 1.3, and shorter titles keep 1.5.
			textSize = 1.2;
		} else if (tv.length() > 27) {
			textSize = 1.3;
		}
		tv.setTextSize((float) (fontSize * textSize));
				
		// Every row after the title row becomes one panel entry, whatever its status.
		for (int i = advancedStart + 1; i < selectedList.length; i++) {
			
			// レイアウト作成
			LayoutInflater inflater =
					getLayoutInflater();
			View v =
					inflater.inflate(R.layout.pediatric_emergency_advanced_text, null);
			RelativeLayout child = (RelativeLayout)v;
			
			TextView advancedDot = (TextView) child.findViewById(R.id.adv_text_dot);
			
			tv = (TextView) child.findViewById(R.id.adv_text);
			tv.setTextSize((float) fontSize);
			
			String str = "";
			// A blank key hides the dot and leaves the text empty, so the entry shows as a blank
			// line.
			if (selectedList[i][2].trim().isEmpty()) {
				// 表示しないことに
				advancedDot.setVisibility(View.GONE);
			} else {
				str += " " + strGet(selectedList[i][2]);
			}
			
			// This notice key gets no dot, an extra leading space and a trailing newline.
			if (selectedList[i][2].equals("AdultGuideNotice")) {
				// 注意書きは点なし
				str += "\n";
				str = " " + str;
				advancedDot.setVisibility(View.GONE);
			}
			
			tv.setText(str);
			
			advancedEmergency.addView(v);
		}
	}
	
	
	/**
	 * Each convertStr[i] is replaced by afterStr[i] at the same index, which backslash-escapes
	 * regex metacharacters so Pattern.compile matches the text literally. For example, "a.b(c)"
	 * becomes "a\.b\(c\)".
	 */
	private String escEscape(String str) {
		
		String copyStr = str;
		for (int i = 0; i < convertStr.length; i++) {
			copyStr = copyStr.replace(convertStr[i], afterStr[i]);
		}
		
		return copyStr;
	}
	
	
	/**
	 * Returns the escaped text from the first '#' to the end, or "" when there is no '#'; the
	 * caller hides the view when it gets "".
	 */
	private String FindLinkStr(String str) {

		int startNum = str.indexOf(TEL_START_STR);
		if (startNum >= 0) {
			str = str.substring(startNum, str.length());
		} else {
			return "";
		}
		
		return escEscape(str);
	}


	/**
	 * Diagonal by Pythagoras over width and height in inches: 3 by 4 inches gives 5.
	 */
	private double getInch() {
		Display disp = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		double x = ( metrics.widthPixels / metrics.xdpi );
		double y = ( metrics.heightPixels / metrics.ydpi );
		double inch = Math.sqrt( x*x + y*y );
		return inch;
	}
	
	/**
	 * Saves the working intent, including any POSITION overwritten by row taps.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		outState.putParcelable(KEY_INTENT, getIntent);
		super.onSaveInstanceState(outState);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// Only a cancelled nearby screen that carries finish=true closes this one. It passes the
		// same flag on to its own caller, so a chain of screens can close together.
		if (requestCode == REQUEST_NEAR_BY && resultCode == RESULT_CANCELED) {
			
			if (data != null && data.getBooleanExtra("finish", false)) {
				Intent sendData = new Intent();
				sendData.putExtra("finish", true);
				
				setResult(RESULT_CANCELED, sendData);
				
				finish();
			}
		}
		
	}
	
	// ビットマップリリース
	private void releaseBitmap(Bitmap bitmap) {
		// Null is skipped, so callers can pass bitmaps that were never decoded.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	// ルートビューから再帰的に画像を解放
	public static final void cleanupView(View view) {

		// Recursively drops drawables and backgrounds from every ImageView under the given view.
		if(view instanceof ImageView) {
			ImageView imageView = (ImageView)view;
			imageView.setImageDrawable(null);
			imageView.setBackground(null);
		}

		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			int childCount = group.getChildCount();
			for(int i = 0; i < childCount; i++) {
				cleanupView(group.getChildAt(i));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Images under the parent layout are released through Common.imageDestroyer before the
		// reference is dropped.
		if(mainLayoutParent != null) {

			Common.imageDestroyer(mainLayoutParent);
			mainLayoutParent = null;
		}

		// view解放
		View root = findViewById(R.id.parent);
		// A root view with id parent is cleaned only if findViewById still finds it.
		if(root != null) {
			cleanupView(root);
		}

		System.gc();
		System.gc();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}
}
