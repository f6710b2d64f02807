/*
 * Shows a paged medical record screen where each tab hosts one record fragment, and routes the
 * shared floating button and data refreshes to whichever page is current. onCreate reads
 * preferences and the launching intent, then setupLayout builds the page list and adapter,
 * attaches the pager and tabs, and schedules a one-time tab resize once layout has happened.
 * Swiping first updates the button for the newly selected page and loads that page's data once
 * scrolling settles. The adapter, the pager and the lock-screen flag are shared by every
 * dispatcher, so setupLayout must run before any of them. When opened for the shared-image tab,
 * the screen may also ask for the passcode first.
 */
package net.elrivex.mysos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.adapter.MyKarteAdapter;
import net.elrivex.mysos.fragment.HospitalHistoryFragment;
import net.elrivex.mysos.fragment.IllnessFragment;
import net.elrivex.mysos.fragment.MedicalCheckResultFragment;
import net.elrivex.mysos.fragment.MedicineListFragment;
import net.elrivex.mysos.fragment.MyHealthDataFragment;
import net.elrivex.mysos.fragment.PictureListFragment;
import net.elrivex.mysos.fragment.PictureSharedListFragment;
import net.elrivex.mysos.fragment.PrescriptionHistoryFragment;
import net.elrivex.mysos.fragment.PrimaryCareDoctorFragment;
import net.elrivex.mysos.util.PreferenceUtil;
import net.elrivex.mysos.view.CustomViewPager;

import java.util.List;

/**
 * マイカルテ
 */
public class MyKarteActivity extends BaseFragmentActivity  implements View.OnClickListener{

    /**
     * Delay in milliseconds before a tapped view is enabled again after onClick disables it, so
     * rapid repeat taps are ignored.
     */
    private static final long EXECUTABLE_INTERVAL = 500l;
    /**
     * Scale applied to the measured tab height in the layout listener, e.g. a 200 px child gives
     * (int)(200 * 0.99) = 198 px.
     */
    private static final float REDUCE_RAIO = 0.99f;
    public static final int TAB_ID_MEDICAL_INFO_SHARING = 8;

    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * True only when the stored dialysis preference is exactly "1"; it controls whether a dialysis
     * history page is added in setupLayout.
     */
    private boolean delysisFlg;
    private MyKarteAdapter adapter;
    private FloatingActionButton fabButton;
    /**
     * Height of the floating button area, measured in onCreate before any layout pass and exposed
     * through the public getter.
     */
    private int fabSpaceHeight;
    private TextView headerRightTextView;
    /**
     * Set when the launching intent carries subtype "1"; after the first valid layout the pager
     * then jumps to the shared-image tab, and a passcode prompt may be shown.
     */
    private boolean shouldShareTab = false;

    /**
     * Keeps the floating button and page data in step with the visible page. The button changes as
     * soon as a page is chosen, but data is loaded only once the scroll settles.
     */
    private ViewPager.OnPageChangeListener OnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {}
        @Override
        public void onPageSelected(int i) {
            updateFloatingActionButton();
        }
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // Runs whenever scrolling comes to rest, including after programmatic smooth
                // scrolls such as the jump to the shared tab.
                getCurrentData();
            }
        }
    };

    TabLayout.OnTabSelectedListener onTabSelectedListener =
            new TabLayout.ViewPagerOnTabSelectedListener(this.viewPager) {
                @java.lang.Override public void onTabSelected(TabLayout.Tab tab) {

                }
                @java.lang.Override public void onTabUnselected(TabLayout.Tab tab) {
                }
                @java.lang.Override public void onTabReselected(TabLayout.Tab tab) {

                }
            };

    public final static String TAG = MyKarteActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mykarte_view);

        // Read before setupLayout, which uses this flag to decide whether the dialysis page
        // exists.
        delysisFlg = PreferenceUtil.getDialysisFlag(this).equals("1");

        //子画面では入力不可（ロック画面の表示だけ）
        isLockScreenExecFlg = (this.getParent() !=null);

        //ヘッダのタイトルを表示
        ((TextView)findViewById(R.id.title)).setText(R.string.MyCTitle);

        //ヘッダの戻るボタン
        ImageButton phr_back = (ImageButton)findViewById(R.id.img_back);
        // Back taps go through onClick, which calls finish.
        phr_back.setOnClickListener(this);

        //ヘッダ右部分のテキストビュー
        headerRightTextView = (TextView)findViewById(R.id.rightTextView);
        headerRightTextView.setOnClickListener(this);

        CoordinatorLayout fabLayout = (CoordinatorLayout) findViewById(R.id.floating_action_button_layout);

        // fab縮小/拡大時にFABで隠れる部分のスペース( Viewの高さ・上下マージン)
        fabLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The layout is measured with UNSPECIFIED specs because onCreate runs before layout, so
        // this is its natural height rather than its final on-screen size.
        setFabSpaceHeight(fabLayout.getMeasuredHeight());

        fabButton = (FloatingActionButton) fabLayout.findViewById(R.id.floating_action_button);
        fabButton.setOnClickListener(this);
        // Hidden until updateFloatingActionButton decides, per page, whether it should appear.
        fabButton.hide();

        Intent intent = this.getIntent();
        // Only the exact string "1" for "subtype" selects the shared-image tab; a missing extra or
        // any other value leaves shouldShareTab false.
        if (intent != null && intent.hasExtra("subtype")
                && "1".equals(intent.getStringExtra("subtype"))) {
            shouldShareTab = true;
        }

        // Must run before the passcode check, because the early return below would otherwise leave
        // the screen without pages.
        setupLayout();

        // The passcode screen opens only when a passcode is enabled, the redirect flag is not set
        // and the shared tab was requested. An intent flagged as coming from the notification
        // dialog skips it.
        if (PreferenceUtil.getPassCodeState(this)
                && !PreferenceUtil.getRedirectFlag(this)
                && shouldShareTab) {
            if (intent != null && intent.getBooleanExtra("KEY_REDIRECT_FROM_NOTIFICATION_DIALOG", false)) {
                return;
            }
            // The app hide state is cleared before the passcode screen is started on top of this
            // one.
            PreferenceUtil.setAppHideState(this, false);
            Intent intentP = new Intent(this, PassCodeInputActivity.class);
            startActivity(intentP);
        }

    }

    @Override
    public void onClick(View v) {
        // The tapped view is disabled first and re-enabled by the delayed runnable after
        // EXECUTABLE_INTERVAL, whichever branch runs.
        v.setEnabled(false);
        Handler handler = new Handler(Looper.myLooper());
        Runnable runnable = () -> v.setEnabled(true);

        switch (v.getId()) {
            case R.id.floating_action_button:
                // The button's action depends on the current page. Each known fragment type gets
                // its own add call, and any other type does nothing.
                int currentPageNum = viewPager.getCurrentItem();
                Fragment fragment = adapter.getItem(currentPageNum);
                if (fragment instanceof MyHealthDataFragment) {
                    MyHealthDataFragment healthFragment = (MyHealthDataFragment) fragment;
                    healthFragment.startHealthSelectForRegistrationActivity();
                } else if (fragment instanceof IllnessFragment) {
                    IllnessFragment illnessFragment = (IllnessFragment) fragment;
                    illnessFragment.addSickness();
                } else if (fragment instanceof  MedicineListFragment) {
                    MedicineListFragment medicineListFragment = (MedicineListFragment) fragment;
                    medicineListFragment.addMedicine();
                }else if (fragment instanceof PrescriptionHistoryFragment) {
                    PrescriptionHistoryFragment prescriptionHistoryFragment = (PrescriptionHistoryFragment) fragment;
                    prescriptionHistoryFragment.addPrescription();
                }else if (fragment instanceof HospitalHistoryFragment) {
                    HospitalHistoryFragment hospitalHistoryFragment = (HospitalHistoryFragment) fragment;
                    hospitalHistoryFragment.addHospitalHistory();
                }else if (fragment instanceof  PrimaryCareDoctorFragment) {
                    PrimaryCareDoctorFragment primaryCareDoctorFragment = (PrimaryCareDoctorFragment) fragment;
                    primaryCareDoctorFragment.addPrimaryCareDoctor();
                }else if (fragment instanceof PictureListFragment) {
                    PictureListFragment pictureListFragment = (PictureListFragment) fragment;
                    // The two picture pages share one add screen and pass different arguments, 0
                    // for the own-picture list and 1 for the shared list.
                    pictureListFragment.startSharedInfoAddActivity(0);
                }else if (fragment instanceof PictureSharedListFragment) {
                    PictureSharedListFragment pictureSharedListFragment = (PictureSharedListFragment) fragment;
                    pictureSharedListFragment.startSharedInfoAddActivity(1);
                }
                break;
            case R.id.img_back:
                //戻るボタン
                finish();
                break;
            default:
        }

        // 連続タップ防止のため一定時間後に再度有効にする
        handler.postDelayed(runnable, EXECUTABLE_INTERVAL);
        v.setOnClickListener(this);
    }

    /**
     * タブごとの数量取得
     */
    private void getCurrentData(){

        // Looks up the fragment at the current index and calls its load method. Any page type not
        // listed, for example the checkup result page, loads nothing here.
        int currentPageNum = viewPager.getCurrentItem();

        Fragment fragment = adapter.getItem(currentPageNum);
        Log.d(TAG,"fragment = " + fragment);
        if (fragment instanceof MyHealthDataFragment) {
            getMyHealthData(fragment);
        } else if (fragment instanceof IllnessFragment) {
            getIllnessListData(fragment);
        } else if (fragment instanceof  MedicineListFragment) {
            getMedicineListData(fragment);
        }else if (fragment instanceof PrescriptionHistoryFragment) {
            getPrescriptionHistoryData(fragment);
        }else if (fragment instanceof DialysisHistoryActivity) {
            getDialysisHistoryData(fragment);
        }else if (fragment instanceof HospitalHistoryFragment) {
            getHospitalHistoryData(fragment);
        }else if (fragment instanceof  PrimaryCareDoctorFragment) {
            getPrimaryCareDoctorData(fragment);
        }else if (fragment instanceof PictureListFragment) {
            getPictureListData(fragment);
        } else if (fragment instanceof PictureSharedListFragment) {
            getPictureSharedListData(fragment);
        }
    }

    private void getMyHealthData(Fragment fragment) {
        MyHealthDataFragment healthFragment = (MyHealthDataFragment) fragment;
        healthFragment.updateDataSet();
    }

    private void getIllnessListData(Fragment fragment) {
        IllnessFragment illnessFragment = (IllnessFragment) fragment;
        illnessFragment.getData();
    }

    private void getMedicineListData(Fragment fragment) {
        MedicineListFragment medicineListFragment = (MedicineListFragment) fragment;
        medicineListFragment.getData();
    }

    private void getPrescriptionHistoryData(Fragment fragment) {
        PrescriptionHistoryFragment prescriptionHistoryFragment = (PrescriptionHistoryFragment) fragment;
        prescriptionHistoryFragment.getData();
    }

    private void getDialysisHistoryData(Fragment fragment) {
        // Unlike the other pages, which call getData, this page is refreshed through
        // updateAdapter.
        DialysisHistoryActivity dialysisHistoryFragment = (DialysisHistoryActivity) fragment;
        dialysisHistoryFragment.updateAdapter();
    }

    private void getHospitalHistoryData(Fragment fragment) {
        HospitalHistoryFragment hospitalHistoryFragment = (HospitalHistoryFragment) fragment;
        hospitalHistoryFragment.getData();
    }

    private void getPrimaryCareDoctorData(Fragment fragment) {
        PrimaryCareDoctorFragment primaryCareDoctorFragment = (PrimaryCareDoctorFragment) fragment;
        primaryCareDoctorFragment.getData();
    }

    private void getPictureListData(Fragment fragment) {
        PictureListFragment pictureListFragment = (PictureListFragment) fragment;
        pictureListFragment.getData();
    }

    private void getPictureSharedListData(Fragment fragment) {
        PictureSharedListFragment pictureSharedListFragment = (PictureSharedListFragment) fragment;
        pictureSharedListFragment.getData();
    }

    /**
     * Recomputes the floating button and the header right text for the current page. The button is
     * hidden first, so any page type not matched below leaves it hidden.
     */
    public void updateFloatingActionButton() {
        int currentPageNum = viewPager.getCurrentItem();

        fabButton.hide();

        // 子画面の場合は表示されないようにする
        if (isLockScreenExecFlg) {
            // Pages shown inside a parent activity never show the button.
            return;
        }

        Fragment fragment = adapter.getItem(currentPageNum);
        if (headerRightTextView != null) {
            // The header right text is hidden for every page once this point is reached; nothing
            // in this method shows it again.
            headerRightTextView.setVisibility(View.GONE);
        }
        if (fragment instanceof MyHealthDataFragment) {
            //参照モードの場合には、表示しない
                if(Common.isTeamIdAuth(this)){
                    fabButton.setImageResource(R.drawable.navi_icon_add);
                    fabButton.show();
                }
        } else if (fragment instanceof IllnessFragment
                || fragment instanceof  MedicineListFragment
                || fragment instanceof PrescriptionHistoryFragment
                || fragment instanceof HospitalHistoryFragment
                || fragment instanceof  PrimaryCareDoctorFragment
                || fragment instanceof PictureListFragment
                || fragment instanceof PictureSharedListFragment) {
            fabButton.setImageResource(R.drawable.navi_icon_add);
            fabButton.show();
        } else if (fragment instanceof DialysisHistoryActivity) {
            fabButton.hide();
        } else if (fragment instanceof MedicalCheckResultFragment) {
            // The checkup result page gets an edit icon instead of the add icon used by the list
            // pages.
            fabButton.setImageResource(R.drawable.bar_edit);
            fabButton.show();
        }
    }

    /**
     * ViewPagerとTabLayoutの生成
     */
    private void setupLayout() {
        // Page order here is the tab order. Health comes first unless this is a child screen, then
        // illness, medicine and prescriptions. Dialysis is added only when its flag is set,
        // followed by hospital history, doctor, pictures and, conditionally, the shared list. For
        // example, a normal screen with dialysis on and sharing on has 10 pages, and the shared
        // list is at index 9.
        adapter = new MyKarteAdapter(getSupportFragmentManager());

        //ヘルスデータ
        if( !isLockScreenExecFlg ) {
            MyHealthDataFragment myHelthDataFragment = MyHealthDataFragment.newInstance(null);
            adapter.addFragment(myHelthDataFragment);
        }
        //持病
        IllnessFragment illnessFragment = IllnessFragment.newInstance(null);
        adapter.addFragment(illnessFragment);
        //服薬中の薬
        MedicineListFragment medicineListFragment = MedicineListFragment.newInstance(null);
        adapter.addFragment(medicineListFragment);
        //処方履歴
        PrescriptionHistoryFragment prescriptionHistoryFragment = PrescriptionHistoryFragment.newInstance(null);
        adapter.addFragment(prescriptionHistoryFragment);
        //透析履歴
        if(delysisFlg) {
            DialysisHistoryActivity dialysisHistoryFragment = new DialysisHistoryActivity();
            adapter.addFragment(dialysisHistoryFragment);
        }
        //診察履歴
        HospitalHistoryFragment hospitalHistoryFragment = HospitalHistoryFragment.newInstance(null);
        adapter.addFragment(hospitalHistoryFragment);
        //かかりつけ医
        PrimaryCareDoctorFragment primaryCareDoctorFragment = PrimaryCareDoctorFragment.newInstance(null);
        adapter.addFragment(primaryCareDoctorFragment);

        //画像
        PictureListFragment pictureListFragment = PictureListFragment.newInstance(null);
        adapter.addFragment(pictureListFragment);

        // 対応外部サービスの画像共有設定
        String[] jsonArray = PreferenceUtil.getOutServiceInfoArray(this);
        // The shared list is added at most once: the loop stops at the first external service
        // whose "picture_flg" is "1". An entry that throws is printed and skipped, and an empty
        // array adds nothing.
        for (int i = 0; i < jsonArray.length; i++) {
            try {
                String pictureFlg = PreferenceUtil.getOutServiceInfoElement(jsonArray[i], "picture_flg");
                if ("1".equals(pictureFlg)) {
                    // 画像共有設定がされいれば共有リスト画面を表示
                    PictureSharedListFragment sharedInfoListFragment = PictureSharedListFragment.newInstance(null);
                    adapter.addFragment(sharedInfoListFragment);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        viewPager = (CustomViewPager) findViewById(R.id.mykarteViewPager);
        viewPager.setCurrentItem(0, false);
        // With a limit of count minus one, every page stays alive next to the current one, so
        // swiping never destroys a fragment that the dispatchers look up through the adapter.
        viewPager.setOffscreenPageLimit(adapter.getCount()-1);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(OnPageChangeListener);
        // The first page gets no page event: once the pager has attached its fragments, it is
        // loaded here, unless it is the health page, which loads itself in onCreateView.
        viewPager.post(() -> {
            if (!(adapter.getItem(viewPager.getCurrentItem()) instanceof MyHealthDataFragment)) {
                getCurrentData();
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.mykarteTabLayout);
        // setupWithViewPager creates one tab per adapter page, so tab index i matches
        // adapter.getItem(i) in the loop below.
        tabLayout.setupWithViewPager(viewPager);

        //タブレイアウト用記述
        // IconとTextを設定
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);
        // Each tab gets its own inflated icon and title view. The tab is tagged with the
        // fragment's TAG, and getTabIdxOfPictureSharedListFragment later finds the shared tab by
        // that tag.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) {
                continue;
            }

            // Inflated without a parent because setCustomView attaches the view to the tab.
            View view = LayoutInflater.from(this).inflate(R.layout.activity_mykarte_tab_layout, null);
            Fragment fragment = adapter.getItem(i);
            if (fragment instanceof MyHealthDataFragment) {
                ImageView icon = view.findViewById(R.id.mykarteIconIv);
                icon.setImageResource(R.drawable.calte_navi10);
                TextView textView = view.findViewById(R.id.mykarteTitleTv);
                setTextView(textView, R.string.HealthInfo);
                tab.setCustomView(view);
                tab.setTag(MyHealthDataFragment.TAG);
            } else if (fragment instanceof IllnessFragment) {
                ImageView icon = view.findViewById(R.id.mykarteIconIv);
                icon.setImageResource(R.drawable.vivo_calte_navi02);
                TextView textView = view.findViewById(R.id.mykarteTitleTv);
                setTextView(textView, R.string.Chronic);
                tab.setCustomView(view);
                tab.setTag(IllnessFragment.TAG);
            } else if (fragment instanceof  MedicineListFragment) {
                ImageView icon = view.findViewById(R.id.mykarteIconIv);
                icon.setImageResource(R.drawable.vivo_calte_navi03);
                TextView textView = view.findViewById(R.id.mykarteTitleTv);
                setTextView(textView, R.string.Title_Medicine);
                tab.setCustomView(view);
                tab.setTag(MedicineListFragment.TAG);
            }else if (fragment instanceof PrescriptionHistoryFragment) {
                ImageView icon = view.findViewById(R.id.mykarteIconIv);
                icon.setImageResource(R.drawable.vivo_calte_navi01);
                TextView textView = view.findViewById(R.id.mykarteTitleTv);
                setTextView(textView, R.string.PrescriptionHistory);
                tab.setCustomView(view);
                tab.setTag(PrescriptionHistoryFragment.TAG);
            }else if (fragment instanceof DialysisHistoryActivity) {
                ImageView icon = view.findViewById(R.id.mykarteIconIv);
                icon.setImageResource(R.drawable.vivo_calte_navi09);
                TextView textView = view.findViewById(R.id.mykarteTitleTv);
                setTextView(textView, R.string.DialysisHistory);
                tab.setCustomView(view);
                tab.setTag(DialysisHistoryActivity.TAG);
            }else if (fragment instanceof HospitalHistoryFragment) {
                ImageView icon = view.findViewById(R.id.mykarteIconIv);
                icon.setImageResource(R.drawable.calte_navi08);
                TextView textView = view.findViewById(R.id.mykarteTitleTv);
                setTextView(textView, R.string.AttendHospitalHistory);
                tab.setCustomView(view);
                tab.setTag(HospitalHistoryFragment.TAG);
            }else if (fragment instanceof  PrimaryCareDoctorFragment) {
                ImageView icon = view.findViewById(R.id.mykarteIconIv);
                icon.setImageResource(R.drawable.calte_navi04_02);
                TextView textView = view.findViewById(R.id.mykarteTitleTv);
                setTextView(textView, R.string.Doctor);
                tab.setCustomView(view);
                tab.setTag(PrimaryCareDoctorFragment.TAG);
            }else if (fragment instanceof PictureListFragment) {
                ImageView icon = view.findViewById(R.id.mykarteIconIv);
                icon.setImageResource(R.drawable.tab_image);
                TextView textView = view.findViewById(R.id.mykarteTitleTv);
                setTextView(textView, R.string.GetImageTitle);
                tab.setCustomView(view);
                tab.setTag(PictureListFragment.TAG);
            } else if (fragment instanceof PictureSharedListFragment) {
                ImageView icon = view.findViewById(R.id.mykarteIconIv);
                icon.setImageResource(R.drawable.tab_shared_info);
                TextView textView = view.findViewById(R.id.mykarteTitleTv);
                setTextView(textView, R.string.Common_Share);
                tab.setCustomView(view);
                tab.setTag(PictureSharedListFragment.TAG);
            }
        }
        // Tab sizes can be read only after layout, so this listener waits for a pass with real
        // dimensions. It stays registered, re-running on every layout, until both computed sizes
        // are positive, and then removes itself so the resize and the shared-tab jump happen only
        // once.
        tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int tabHeight = (int) (tabLayout.getChildAt(0).getHeight() * REDUCE_RAIO);
                // Each child is given a width of a fixed fraction of the tab bar width. For
                // example, a 1080 px bar gives (int)(1080 / 4.5) = 240 px.
                int tabPadding = (int) (tabLayout.getWidth() / 4.5);
                if (tabPadding > 0 && tabHeight > 0) {
                    for (int i = 0; i < tabLayout.getChildCount(); i++) {
                        // レイアウトパラメータを取得
                        ViewGroup.LayoutParams layoutParams = tabLayout.getChildAt(i).getLayoutParams();
                        // 幅高さの最小値を設定
                        layoutParams.width = tabPadding;
                        layoutParams.height = tabHeight;
                        // タブのレイアウトパラメータを書き換え
                        tabLayout.getChildAt(i).setLayoutParams(layoutParams);
                    }
                    if (shouldShareTab) {
                        // If no shared tab exists the index falls back to 0, so the pager stays on
                        // the first page.
                        int tab = getTabIdxOfPictureSharedListFragment();
                        MyKarteActivity.this.viewPager.setCurrentItem(tab, true);
                        tabLayout.setScrollPosition(tab, 0, true);
                    }
                    tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Returns the index of the first tab tagged with the shared list TAG, or 0 when there is none.
     */
    private int getTabIdxOfPictureSharedListFragment() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null && PictureSharedListFragment.TAG.equals(tab.getTag())) {
                return i;
            }
        }
        return 0;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Refreshes the health page only if it is the current page; a result arriving while
            // another page is shown is not applied to it.
            case MyHealthDataFragment.REQUEST_UPDATE:
                int currentPageNum = viewPager.getCurrentItem();
                Fragment fragment = adapter.getItem(currentPageNum);
                if (fragment instanceof MyHealthDataFragment) {
                    MyHealthDataFragment healthFragment = (MyHealthDataFragment) fragment;
                    healthFragment.updateDataSet();
                }
                break;
            default:
                // Any other request code is passed to the superclass unchanged.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * For a Latin-script locale, titles are shrunk to 9 dip and allowed up to three lines so
     * longer labels fit in the fixed-width tab; other locales keep the layout's styling. The same
     * view is returned for chaining.
     */
    private TextView setTextView(TextView textView, int id) {
        if(Common.localeIsLatin(getApplicationContext())) {
            // 英語の場合 文字を小さくし無理やり３行にする
            textView.setMaxLines(3);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        }
        textView.setText(id);
        return textView;
    }

    public int getFabSpaceHeight() {
        return fabSpaceHeight;
    }

    public void setFabSpaceHeight(int fabSpaceHeight) {
        this.fabSpaceHeight = fabSpaceHeight;
    }

    /**
     * Walks the fragment manager's current fragments rather than the adapter, and reloads the list
     * of every prescription history fragment it finds from its own query.
     */
    public void updatePrescriptionHistory() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof PrescriptionHistoryFragment) {
                PrescriptionHistoryFragment prescriptionHistoryFragment = (PrescriptionHistoryFragment) fragment;
                prescriptionHistoryFragment.updateAdapter(prescriptionHistoryFragment.selectPrescriptionHistoryList());
            }
        }
    }

    /**
     * Same approach as updatePrescriptionHistory, applied to each medicine list fragment currently
     * held by the fragment manager.
     */
    public void updateMedicine() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof MedicineListFragment) {
                MedicineListFragment medicineListFragment = (MedicineListFragment) fragment;
                medicineListFragment.updateMedicine(medicineListFragment.selectMedicineList());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * 自画面終了
     */
    @Override
    protected void onDestroy() {
        // waiting表示中の場合は、終了する
        hideWait();
        // The redirect flag is cleared after teardown, so a later launch goes through the passcode
        // check in onCreate again.
        super.onDestroy();

        PreferenceUtil.setRedirectFlag(this, false);
    }

    //waiting画面が開いたままにならないよう、元に戻す
    private void hideWait() {
        // Only dismisses a waiting display when the health page is the current one; on other pages
        // nothing is done.
        int currentPageNum = viewPager.getCurrentItem();
        Fragment fragment = adapter.getItem(currentPageNum);
        if (fragment instanceof MyHealthDataFragment) {
            MyHealthDataFragment healthFragment = (MyHealthDataFragment) fragment;
            healthFragment.hideWait();
        }
    }
}
