/*
 * Builds a long, single-page first-aid and accident-prevention guide inside a fragment, with a
 * clickable index at the top that scrolls to each section. onCreateView inflates an empty shell
 * and resets state, and onStart starts initThread when nothing has been built yet. That thread
 * waits, then posts back to the main thread through the shared Handler to run initSec, which
 * creates every label, picture and inflated table in screen order inside one ScrollView. initSec
 * stores each section header in viewMap under the tag its index label carries, and onClick uses
 * that tag to record offsets on linkStack and jump there.
 */
package net.elrivex.mysos.fragment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.activity.CustomLabel_Bold_Top_Color;
import net.elrivex.mysos.activity.CustomLabel_Bold_Under_Color_h1;
import net.elrivex.mysos.activity.CustomLabel_Bold_Under_Color_h1_2;
import net.elrivex.mysos.activity.CustomLabel_Bold_Under_Color_h2;
import net.elrivex.mysos.activity.CustomLabel_Bold_Under_Color_h3;
import net.elrivex.mysos.activity.CustomLabel_Bold_Under_Color_h3_2;
import net.elrivex.mysos.activity.CustomLabel_Indent;
import net.elrivex.mysos.activity.CustomLabel_Midpoint;
import net.elrivex.mysos.activity.CustomLabel_Nomal;
import net.elrivex.mysos.activity.CustomLabel_Title;
import net.elrivex.mysos.activity.CustomLabel_TopBottomLine;

/**
 * The fragment is itself the click listener for every index label, so one onClick serves all of
 * them and tells them apart only by each label's String tag. A label with no listener or no tag
 * never reaches onClick.
 */
public class NissekiViewControllerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Prefix joined to an extracted number in setTextTelLing, giving a URI such as
     * tel:012-345-6789 that Linkify attaches to the matched text. Tapping such a link hands the
     * tel: URI to the platform, which opens the dialer with that number.
     */
    final static String TEL_NO_LINK_HEAD = "tel:";
	/**
	 * Matches a hyphenated number of three groups: a 0 plus 1 to 4 digits, then 1 to 4 digits,
	 * then exactly 4 digits. The lookbehind and lookahead reject a match that touches another
	 * digit. "Call 012-345-6789." yields "012-345-6789", but "0120-12-34567" yields nothing
	 * because a fifth digit follows the last group. A leading 0 preceded by a digit, as in
	 * "9012-345-6789", is not a start either.
	 */
	private static final String TEL_NO_GET_PATTERN = "(?<!\\d)0\\d{1,4}-\\d{1,4}-\\d{4}(?!\\d)";
    
	/**
	 * The hosting activity, taken in onCreateView; every view created in initSec is built with
	 * this Context, and initSec reads the locale through its application context.
	 */
	private Context context;
	/**
	 * Created in onCreateView on the main thread, so every Runnable posted to it runs on the main
	 * thread; initThread relies on this to get from its background thread back to the thread that
	 * may create and attach views.
	 */
	private Handler handler;
	
	/**
	 * Looked up only inside initSec, so it stays null until the build has run; HideWaitDialog
	 * checks for that null and does nothing when called earlier.
	 */
	private RelativeLayout overlayLayout = null;
	/**
	 * Doubles as the "content built" flag: onCreateView sets it to null, initSec sets it near its
	 * start, and onStart starts a build only while it is null. A new view hierarchy therefore
	 * always gets a fresh build, while an onStop/onStart pair on the same view does not.
	 */
	private LinearLayout mainLayout = null;
	/**
	 * The single scrolling container; onClick reads its current vertical offset and moves it, and
	 * every section header's top is measured inside its one child, so header tops equal the scroll
	 * offsets that bring them to the top.
	 */
	private ScrollView scrollView;
	
	/**
	 * Holds scroll offsets in pixels, added at the tail: the first entry is the position the
	 * reader was at before the first jump, and each later entry is the top of a header jumped to.
	 * Recreated empty in onCreateView, so offsets never carry over to a new view.
	 */
	private Deque<Integer> linkStack = null;
	boolean startOnce = false;
	/**
	 * Maps an index tag ("a1" to "a14", "b1" to "b5", "c1") to the header view of that section;
	 * declared without type arguments, so onClick casts what it gets back to View. Rebuilt on each
	 * initSec run.
	 */
	private HashMap viewMap;

	/**
	 * Suffixes appended, in initSec, to three cells of the inflated nisseki_13 table; the leading
	 * space keeps each suffix apart from the cell's own text. This one goes on cell nisseki13_4.
	 */
	private static final String BACK_BURN_CHILD = " 15%";
	/**
	 * Appended to cell nisseki13_5; a cell reading "X" shows "X 10%+10%" after the build.
	 */
	private static final String BACK_BURN_INFANT = " 10%+10%";
	/**
	 * Appended to cell nisseki13_0. Because the table is freshly inflated on every build, each
	 * suffix is added exactly once per build and never piles up.
	 */
	private static final String BACK_BURN_ADULT = " 9%+9%";

	/**
	 * Kept so that initSec, which runs later from a posted Runnable long after onCreateView
	 * returned, can still find the hider overlay and main_layout inside this fragment's view.
	 */
	private View rootView = null;

	/**
	 * Inflates the shell and resets all per-view state: a new Handler, an empty linkStack, and
	 * mainLayout set to null so the next onStart schedules a build. The guide content is not
	 * created here; it appears only after initThread's delay and initSec.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves attaching to the fragment framework, which adds the returned view
		// to container itself; attaching here as well would give the view two parents.
		View localView = inflater.inflate(R.layout.activity_nisseki, container, false);
		rootView = localView;
		
		// Every programmatic view below uses this activity as its Context, and the fragment is
		// attached while onCreateView runs, so the value is the live host.
		context = this.getActivity();
		// A Handler made with no Looper argument binds to the calling thread's Looper;
		// onCreateView runs on the main thread, so posts from initThread land on the UI thread.
		handler = new Handler();

		mainLayout = null;
		// A fresh deque per view means the first jump on a new view always records the starting
		// scroll position, since onClick only does that when the deque is empty.
		linkStack = new ArrayDeque<Integer>();

		startOnce = false;
		return rootView;
	}

	/**
	 * Starts the build only while mainLayout is null. Once initSec has set it, stopping and
	 * restarting the fragment on the same view keeps the existing content and scroll position
	 * instead of rebuilding it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Activity start時
		if (mainLayout == null) {
			// The build is not run inline: onStart returns at once, and initSec runs at least 200
			// ms later on the main thread through handler, after initThread's sleep.
			new initThread().start();
		}
	}
	
	/**
	 * GONE removes the overlay from layout entirely rather than just hiding it, so it neither
	 * draws nor takes space over the content afterwards. Before initSec has found the overlay the
	 * field is null and the call is skipped.
	 */
	protected void HideWaitDialog() {
		if (overlayLayout != null) {
			overlayLayout.setVisibility(View.GONE);
		}
	}
	
	void chkScrollView() {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				chkScrollView();
			}
		}, 10);
	}
	
	/**
	 * Creates the whole page on the main thread: three index groups of tagged labels, then every
	 * section in index order, then the closing credits. The order of addView calls is the
	 * on-screen order from top to bottom. Each section header is both added to layOut and stored
	 * in viewMap under its index tag, which is what lets onClick jump to it. It needs rootView
	 * from onCreateView and must run before HideWaitDialog can find the overlay.
	 */
	private void initSec() {
		
		// The overlay is looked up here rather than in onCreateView, so HideWaitDialog only works
		// once this line has run; initThread therefore posts the hide after calling initSec.
		overlayLayout = (RelativeLayout) rootView.findViewById(R.id.hider);
		// Setting mainLayout here, at the start of the build, is what makes later onStart calls
		// skip rebuilding, even though the content is only added to it at the very end.
		mainLayout = (LinearLayout)rootView.findViewById(R.id.main_layout);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		// A ScrollView may hold only one direct child, which is why all content goes into layOut
		// below rather than into the ScrollView itself; the white background fills any area the
		// content does not cover.
		scrollView = new ScrollView(context);
		scrollView.setBackgroundColor(Color.WHITE);
		
		// Vertical LinearLayout holding every row. Children added without LayoutParams receive its
		// vertical defaults, full width and content height, so each label, picture and table spans
		// the screen width and stacks under the previous one.
		LinearLayout layOut = new LinearLayout(context);
		layOut.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(layOut);

		// Used for the table layouts; inflating with a null root discards layout parameters
		// declared on each layout's root element, and layOut's default parameters apply instead
		// when the view is added.
		LayoutInflater inflater  = LayoutInflater.from(context);
		
		// A new map per build, so a rebuilt page never points at headers from an earlier view
		// hierarchy; keys are filled in by the section headers further down.
		viewMap = new HashMap<String, View>();
		// title
		{
			// Heading banner whose text comes from SosRedCross; the text of SosRedCross2 is then
			// compiled as a regular expression, and every part of the banner that matches it
			// becomes a link. Any regex metacharacter in that resource acts as regex syntax, and
			// text that does not match leaves the banner without a link.
			CustomLabel_TopBottomLine topBottomLine = new CustomLabel_TopBottomLine(context);
			topBottomLine.setText(Common.getString(R.string.SosRedCross, context));

			Pattern pattern = Pattern.compile(Common.getString(R.string.SosRedCross2, context));
			// Declared final so the anonymous TransformFilter can capture it. Unlike the label
			// texts, this value is read through the fragment's own getString rather than
			// Common.getString.
			final String strUrl = getString(R.string.red_cross_society_link_uri);
			// The filter ignores both the matched text and the scheme and returns strUrl, so every
			// match in the banner links to the same single target whatever words it covers.
			TransformFilter filter = new TransformFilter() {
				@Override
				public String transformUrl(Matcher match, String scheme) {
					return strUrl;	// URL遷移先
				}
	    	};
	    	// With a null MatchFilter every regex match is linked; strUrl is also given as the
	    	// scheme argument, and the TransformFilter supplies the full target for each match.
	    	Linkify.addLinks(topBottomLine.getTextView(), pattern, strUrl, null, filter);
			layOut.addView(topBottomLine);
		}
		{
			// Group title only: it gets no tag and no listener, so it is not clickable as an index
			// entry and never reaches onClick.
			CustomLabel_Title label = new CustomLabel_Title(context);
			label.setText(Common.getString(R.string.Firstaid, context));
			layOut.addView(label);
		}
		{
			// First index entry; its tag "a1" is the key under which the matching section header
			// is stored later in this method, and the listener routes a tap to onClick, which
			// scrolls to that header. A tag with no viewMap entry would find nothing to scroll to.
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.imalbitesbeesting, context));
			label.setTag("a1");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			// Index texts and header texts come from different resources (Brokenbone here,
			// Bonefracture on the header); only the shared tag "a2" ties the two together, so
			// renaming a tag means renaming the viewMap key as well.
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.Brokenbone, context));
			label.setTag("a2");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			// Reads illestendonrupture3 while the header for "a3" reads illestendonrupture;
			// editing one resource does not change the other.
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.illestendonrupture3, context));
			label.setTag("a3");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			// Index label for "a4"; the numbered Excessivebleeding4 resource is the index text,
			// the unnumbered Excessivebleeding resource is the header text.
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.Excessivebleeding4, context));
			label.setTag("a4");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			// Tag "a5" links to the header built from R.string.Bandage; that same resource is also
			// shown again inside the section as a sub-heading.
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.Bandage5, context));
			label.setTag("a5");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			// Tag "a6" points at the header built from R.string.Burn, whose section ends with the
			// nisseki_13 table that receives the three BACK_BURN suffixes.
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.Burn6, context));
			label.setTag("a6");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			// Each entry repeats the same five steps: new label, text, tag, listener, add. Only
			// the resource and the tag differ, and tags run a1 to a14 in the order the sections
			// appear below.
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.Heartattack7, context));
			label.setTag("a7");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.Stroke8, context));
			label.setTag("a8");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.Abdominalpain, context));
			label.setTag("a9");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			// Tag "a11" goes with Hives11 here and with the header from R.string.Hives in the
			// section.
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.Seizure10, context));
			label.setTag("a10");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.Hives11, context));
			label.setTag("a11");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.Cerebralischemia12, context));
			label.setTag("a12");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			// Tag "a13" leads to the poisoning section, which is also where the three phone-linked
			// rows and the whole-line web link are built.
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.Poisoning13, context));
			label.setTag("a13");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			// Last entry of the first group; "a14" matches the header built from
			// R.string.Heatstroke, the last of the a sections.
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.Heatstroke14, context));
			label.setTag("a14");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			// Second group title; like the first, it is plain text and is followed by index
			// entries tagged b1 to b5.
			CustomLabel_Title label = new CustomLabel_Title(context);
			label.setText(Common.getString(R.string.Accidentprevention, context));
			layOut.addView(label);
		}
		{
			// Tags in this group start with "b", and their headers follow all the a sections in
			// the page, so jumping here moves far down the scroll range.
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.andaroundthehome1, context));
			label.setTag("b1");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			// Index text Playinginwater pairs with the header resource cidentswaterplay through
			// tag "b2"; the two texts are independent.
			label.setText(Common.getString(R.string.Playinginwater, context));
			label.setTag("b2");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.onduringwaterplay, context));
			label.setTag("b3");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			// Index text ngadrowningvictim and header text gadrowningvictim are separate resources
			// joined only by tag "b4".
			label.setText(Common.getString(R.string.ngadrowningvictim, context));
			label.setTag("b4");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.DrowningVictim5, context));
			label.setTag("b5");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}
		{
			// Third group title, holding a single entry; the page has no more tagged entries after
			// it.
			CustomLabel_Title label = new CustomLabel_Title(context);
			label.setText(Common.getString(R.string.Niaccidentprevention, context));
			layOut.addView(label);
		}
		{
			// The only "c" entry; tag "c1" matches the elderly-accident header near the end of the
			// page.
			CustomLabel_Bold_Under_Color_h3 label = new CustomLabel_Bold_Under_Color_h3(context);
			label.setText(Common.getString(R.string.Niaccidentprevention1, context));
			label.setTag("c1");
			label.setClickable(true);
			label.setOnClickListener(this);
			layOut.addView(label);
		}

		// a
		{
			// a1
			CustomLabel_Bold_Under_Color_h1_2 label = new CustomLabel_Bold_Under_Color_h1_2(context);
			// Header of the first section; it uses the h1_2 label class, while every other section
			// header uses h1. onClick reads this view's top at tap time, after layout, so the
			// offset reflects the real position.
			label.setText(Common.getString(R.string.animalstungbybees, context));
			// The map keeps the same view instance that is added to layOut next; the order of put
			// and addView does not matter, since the position is read only when a tap arrives.
			viewMap.put("a1", label);
			layOut.addView(label);
		}
		{
			// Sub-headings inside a section are not in viewMap and have no tag, so they can be
			// reached only by scrolling, never by the index.
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.mentforbitewounds, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.specificdiseases, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.taroundthewound, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.bandagethewound, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ctedwithdiseases, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Dogbite, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.rebittentodeath, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.ntrieswithrabies, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.saswellasdogs, context));
			layOut.addView(label);
		}
		{
			// R.string.Treatment is reused as a heading in many sections with different label
			// classes; editing that one resource changes every one of those headings at once.
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.riskforinfection, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.allillanddie, context));
			layOut.addView(label);
		}
		{
			// The label class alone decides how a row is laid out; the same section mixes
			// Midpoint, Indent and Nomal rows, and the text resource is independent of that
			// choice.
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.ssoonaspossible, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Catbite, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.roughearlywinter, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			// onsultaphysician1 here, onsultaphysician in the pulled-muscle part and
			// onsultaphysician2 in the bleeding part are three separate resources; changing one
			// leaves the other two as they are.
			label.setText(Common.getString(R.string.onsultaphysician1, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Mousebite, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.pirochetebacteria, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.eepthewoundclean, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.smallthewoundis, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Snakebite, context));
			layOut.addView(label);
		}
		{
			// Table inflated with a null root and given id 49 by code, which replaces any id
			// declared on the layout's root. The ids set in this method grow down the page and
			// never repeat, so a new one should stay distinct from them.
			View hTable = inflater.inflate(R.layout.nisseki_1, null);
			hTable.setId(49);
			layOut.addView(hTable);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.ikokuandKyushu, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.lyleadingtodeath, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.ldloseyoursight, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.dlegsorrunning, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.sewellwithwater, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.inducesdehydration, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ldleadtodeath, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.mouthonthewound, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.hornetsandwasps, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.ngbyasinglebee, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.gerintothebody, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.siciansattention, context));
			layOut.addView(label);
		}

		// a2
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			label.setText(Common.getString(R.string.Bonefracture, context));
			viewMap.put("a2", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.treatmentassuch, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Closedfracture, context));
			layOut.addView(label);
		}
		{
			// Picture with a minimum height of 700 pixels; FIT_START scales the drawable to fit
			// while keeping its aspect ratio and pins it to the top-left, so if it scales to 500
			// pixels tall, the row still takes 700 with 200 blank below.
			ImageView imageView = new ImageView(context);
			imageView.setId(67);
			imageView.setImageResource(R.drawable.nisseki_img_2_0);
			imageView.setMinimumHeight(700);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.superficialdamage, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.injuredpartstill, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.socksandshoes, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.andbloodvessels, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.preventswelling, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.intaintemperature, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Openfracture, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_3_0);
			// Same pattern as the closed-fracture picture: a code-set id, the drawable, a
			// 700-pixel minimum height and top-left fitting.
			ImageView imageView = new ImageView(context);
			imageView.setId(76);
			imageView.setImageResource(R.drawable.nisseki_img_3_0);
			imageView.setMinimumHeight(700);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.urfaceofthebody, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.propriatehandling, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.maybeinevitable, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.tstokeepinmind, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.beforestabilizing, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.originalposition, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.widentothewound, context));
			layOut.addView(label);
		}

		// a3
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			label.setText(Common.getString(R.string.illestendonrupture, context));
			viewMap.put("a3", label);
			layOut.addView(label);
		}
		{
			// The tendon section opens with a dislocation sub-heading; the Achilles part further
			// down gets its own heading label class rather than h2.
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Dislocation, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.dislocatedjoint, context));
			layOut.addView(label);
 		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.aybecomehabitual, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Symptoms, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.llenandpainful, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ovedbythevictim, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ngtostabilizeit, context));
			layOut.addView(label);
		}
		{
			// ssoonaspossible2 is reused later in the food-poisoning treatment list, so its text
			// appears in both places.
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ssoonaspossible2, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.sselsandnerves, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.elbowpulledelbow, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.ElbowJoint, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Pulledmuscle, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.contractedmuscle, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Iceandrest, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.underthemattress, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.onsultaphysician, context));
			layOut.addView(label);
		}
		{
			// The Achilles heading uses CustomLabel_Bold_Top_Color where neighbouring sub-headings
			// use h2, so it is drawn by a different label class from them.
			CustomLabel_Bold_Top_Color label = new CustomLabel_Bold_Top_Color(context);
			label.setText(Common.getString(R.string.AchillesTendon, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_4_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(105);
			imageView.setImageResource(R.drawable.nisseki_img_4_0);
			// This picture reserves only 100 pixels; the minimum height differs per picture (100,
			// 200, 300, 600 or 700) and only sets a floor, not a fixed size.
			imageView.setMinimumHeight(100);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.isiblydepressed, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.letthevictimwalk, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.amedicalfacility, context));
			layOut.addView(label);
		}


		// a4
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			label.setText(Common.getString(R.string.Excessivebleeding, context));
			viewMap.put("a4", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.tostopthebleeding, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.oppedimmediately, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.DirectPressure, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_5_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(114);
			imageView.setImageResource(R.drawable.nisseki_img_5_0);
			// The bleeding-control pictures each reserve at least 200 pixels, with the drawable
			// fitted to the top-left of that space.
			imageView.setMinimumHeight(200);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.ppingthebleeding, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.onsultaphysician2, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.andglovesbeused, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.IndirectPressure, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.artthanthewound, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.ouldbeterminated, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Infrontoftheear, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_6_0);
			ImageView imageView = new ImageView(context);
			// Each pressure-point sub-heading is followed by its own picture and one explanatory
			// row, in the order heading, picture, text.
			imageView.setId(122);
			imageView.setImageResource(R.drawable.nisseki_img_6_0);
			imageView.setMinimumHeight(200);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.efrontoftheear, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Underarm, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_7_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(125);
			imageView.setImageResource(R.drawable.nisseki_img_7_0);
			imageView.setMinimumHeight(200);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.mpittothehumerus, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Groin, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_8_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(128);
			imageView.setImageResource(R.drawable.nisseki_img_8_0);
			imageView.setMinimumHeight(200);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.wholebodyweight, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Nosebleed, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_9_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(131);
			imageView.setImageResource(R.drawable.nisseki_img_9_0);
			// The nosebleed picture reserves at least 600 pixels, three times the floor of the
			// pressure-point pictures just above it.
			imageView.setMinimumHeight(600);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.oodorairpressure, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			// Here R.string.Treatment is shown through CustomLabel_Nomal instead of the h3_2
			// heading class used in most sections, so it is drawn like an ordinary row.
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.majorityofcases, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.victimsitquietly, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.andpinchthenose, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.bleedingsubsides, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ofadeeperinjury, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.theheadbackward, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.isteringtreatment, context));
			layOut.addView(label);
		}


		// a5
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// R.string.Bandage is both this section's header text and, a few rows down, the text
			// of a Bold_Top_Color sub-heading; only this first label is in viewMap.
			label.setText(Common.getString(R.string.Bandage, context));
			viewMap.put("a5", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.gauzewoundcover, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.thicknessandsize, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.restingthewound, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Top_Color label = new CustomLabel_Bold_Top_Color(context);
			label.setText(Common.getString(R.string.Bandage, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.ngtightlywithit, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.itmeetstheneeds, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.ierymaybeuseful, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Triangularbandage, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.awraporasheet, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.ftriangularbandage, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_10_0);
			ImageView imageView = new ImageView(context);
			// Triangular-bandage pictures each reserve at least 600 pixels, matching the larger
			// step-by-step drawings.
			imageView.setId(152);
			imageView.setImageResource(R.drawable.nisseki_img_10_0);
			imageView.setMinimumHeight(600);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Earcheekorchin, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.hetopofthehead, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.dandmakeaknot, context));
			layOut.addView(label);
		}

		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_11_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(156);
			imageView.setImageResource(R.drawable.nisseki_img_11_0);
			imageView.setMinimumHeight(600);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Knee2, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.scrossintheback, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.hetopoftheknee, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_12_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(160);
			imageView.setImageResource(R.drawable.nisseki_img_12_0);
			imageView.setMinimumHeight(600);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.owtosuspendanarm, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.withtheotherend, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.toverandpinit, context));
			layOut.addView(label);
		}


		// a6
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "a6"; the section ends with the nisseki_13 table instead of a picture.
			label.setText(Common.getString(R.string.Burn, context));
			viewMap.put("a6", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.redangerousitis, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.ofhisbody1015, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.thepainsubsides, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.erovertheclothes, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.eanclothandcool, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.nandtheelderly, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.iansexamination, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.edmedicalfacility, context));
			layOut.addView(label);
		}
		{
			// The table is changed before it is added to layOut; findViewById on hTable searches
			// only this inflated subtree, so the three cell ids must exist inside nisseki_13.
			View hTable = inflater.inflate(R.layout.nisseki_13, null);
			hTable.setId(174);
			final TextView text11 = (TextView) hTable.findViewById(R.id.nisseki13_0);
			// Concatenating the cell's CharSequence with a String produces a plain String, so any
			// styling the cell text carried is dropped; a cell reading "X" becomes "X 9%+9%".
			text11.setText(text11.getText() + BACK_BURN_ADULT);
			final TextView text14 = (TextView) hTable.findViewById(R.id.nisseki13_4);
			// Cell nisseki13_4 gets the single-figure suffix " 15%", while cells _0 and _5 get
			// two-part suffixes.
			text14.setText(text14.getText() + BACK_BURN_CHILD);
			final TextView text15 = (TextView) hTable.findViewById(R.id.nisseki13_5);
			text15.setText(text15.getText() + BACK_BURN_INFANT);

			layOut.addView(hTable);
		}

		// a7
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "a7". From here on most sections follow the pattern header, introduction
			// rows, Symptoms heading, bullet rows, Treatment heading, bullet rows.
			label.setText(Common.getString(R.string.Heartattack, context));
			viewMap.put("a7", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.eateningconditions, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.omparedtoangina, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.ssoonaspossible3, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Symptoms, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ulderandleftarm, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.kintoacoldsweat, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.apsealltogether, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ultyinbreathing, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ssibilityofdeath, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			// all119immediately is shared with the stroke section's treatment list, so both
			// sections show the same text.
			label.setText(Common.getString(R.string.all119immediately, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.asittingposition, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.provideassistance, context));
			layOut.addView(label);
		}
		{
			// A Nomal row sits between Midpoint rows here, splitting the treatment list into two
			// runs of bullet rows.
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.cardialinfarction, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ferfoodordrinks, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.tinueobservation, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.rdingtoprotocol, context));
			layOut.addView(label);
		}

		// a8
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "a8"; the stroke section has two Warning headings, both from
			// R.string.Warning.
			label.setText(Common.getString(R.string.Stroke, context));
			viewMap.put("a8", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.iscalledastroke, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Symptoms, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.nessinthelimbs, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.comprehendspeech, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.oremainstanding, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.eadandvomiting, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.singconsciousness, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.oppingaltogether, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.yturnredorblue, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.isstrongandslow, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ebetweentheeyes, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.mmayturnoutward, context));
			layOut.addView(label);
		}


		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Warning, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.apersonisdrunk, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			// Same resource as the first row of the heart-attack treatment list.
			label.setText(Common.getString(R.string.all119immediately, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.onleadstoafall, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.bodyandthemind, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.easeofbreathing, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.atetheupperbody, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.gdownthetrachea, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.rdingtoprotocol1, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Warning, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.oagitatethehead, context));
			layOut.addView(label);
		}

		// a9
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// The header for "a9" reads NiAbdominalpain, while the index label for the same tag
			// reads Abdominalpain.
			label.setText(Common.getString(R.string.NiAbdominalpain, context));
			viewMap.put("a9", label);
			layOut.addView(label);
		}
		{
			View hTable1 = inflater.inflate(R.layout.nisseki_14, null);
			hTable1.setId(219);
			// For every locale other than the one Common.LOCALE_PORTUGUESE names, a newline is put
			// in front of cell nisseki14_7's text, pushing it down one line; in that one locale
			// the cell is left as inflated.
			if (!Common.getLocale(context.getApplicationContext()).equals(Common.LOCALE_PORTUGUESE)) {
				final TextView textView = (TextView)hTable1.findViewById(R.id.nisseki14_7);
				textView.setText("\n" + textView.getText());
			}
			// Called after the newline change and before the table is attached, so it works on the
			// final text; it receives the whole table and the value 11.
			Common.lowDpiTextSize(hTable1, 11);

			layOut.addView(hTable1);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.inatimelymanner, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.dabdominalinjury, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.painandbleeding, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Symptoms, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.reabdominalpain, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.eakandfastpulse, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ectconsciousness, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ingcouldaccompany, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			// The treatment picture in this section reserves at least 600 pixels and sits between
			// the Treatment heading and its bullet rows.
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_15_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(229);
			imageView.setImageResource(R.drawable.nisseki_img_15_0);
			imageView.setMinimumHeight(600);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.blelyingposition, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.iththekneesbent, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.orofferlaxative, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.erfoodanddrinks, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.icalestablishment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ttothephysician, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.slyoronandoff, context));
			layOut.addView(label);
		}


		// a10
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "a10"; the treatment list ends with a Nomal row followed by six bullet
			// rows.
			label.setText(Common.getString(R.string.Seizure, context));
			viewMap.put("a10", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.diseasecondition, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.epilepticepisodes, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ementofthebody, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ngbluecyanosis, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.srolltotheback, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.orbowelcontrol, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.oamfromthemouth, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.twithin5minutes, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.cilitatebreathing, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.securethetrachea, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ciallyonthehead, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.MaintainTemp, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.uedownthethroat, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.estrainthevictim, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			// icalestablishment is the same resource used in the abdominal-pain treatment list.
			label.setText(Common.getString(R.string.icalestablishment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.gtothephysician, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.tkindofaseizure, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.hatkindoftiming, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Where, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Howafterwhat, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Howdidithappen, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.itlastduration, context));
			layOut.addView(label);
		}

		// a11
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "a11"; a short section of one introduction row, one Symptoms row and two
			// Treatment bullets.
			label.setText(Common.getString(R.string.Hives, context));
			viewMap.put("a11", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.ndchronicdisease, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Symptoms, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.hoursto24hours, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.SuppressingItchiness, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.peratureandrest, context));
			layOut.addView(label);
		}

		// a12
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "a12"; it opens with a Nomal row before the indented rows, unlike most
			// sections, which open with indented rows.
			label.setText(Common.getString(R.string.Cerebralischemia, context));
			viewMap.put("a12", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.supplyinthebrain, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.RelativelyLowBlood, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.oodorliquidloss, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Symptoms, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.facebecomespale, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.utinacoldsweat, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.skinbecomescold, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.normalconditions, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.snessordizziness, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.elinginthelimbs, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.thefeetelevated, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.MaintainPosture, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.rbindingarticles, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.MaintainTemp2, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.riesfromthefall, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.diseaseconditions, context));
			layOut.addView(label);
		}

		// a13
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "a13"; the section has three parts, gas, chemical and food poisoning,
			// each with its own h2 sub-heading, none of them in viewMap.
			label.setText(Common.getString(R.string.Poisoning, context));
			viewMap.put("a13", label);
			layOut.addView(label);
		}
		//Gas
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Gaspoisoning, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.buildingmaterials, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Symptoms, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.zinessandnausea, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ndbecomeimmobile, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ouldleadtodeath, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.likeamemoryloss, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.omshavesubsided, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ndloosenclothing, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.ifheisconscious, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.Transportgently, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			// MaintainTemp is shared with the seizure treatment list, while the cerebral-ischemia
			// section uses the separate MaintainTemp2.
			label.setText(Common.getString(R.string.MaintainTemp, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.rdingtoprotocol2, context));
			layOut.addView(label);
		}
		//Chem
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.chemicalproducts, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Chemicalpoisoning, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.ionandinjection, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.intandadhesives, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Symptoms, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ssseizuresetc, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.mellofthebreath, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ceiveinstructions, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.califavailable, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.MedicalEstablishment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			// Contact rows follow; the next three rows get dial links through setTextTelLing
			// instead of plain setText.
			label.setText(Common.getString(R.string.NiContacts, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			// Text and link both come from this resource; if its text holds no number in the
			// hyphenated form findTelNo accepts, the row is shown as plain text with no link.
			setTextTelLing(label, R.string.OsakaPoison);
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			setTextTelLing(label, R.string.TsukubaPoison);
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			// Handled like the two rows above: only the first qualifying number in the text is
			// extracted, though every repeat of that exact number in the row is linked.
			setTextTelLing(label, R.string.formationavailable);
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.nInformationCenter, context));
			// The pattern is compiled from the same text the label shows, so the whole line
			// becomes a single link; an unbalanced bracket or other regex syntax in that resource
			// would make compile throw a PatternSyntaxException instead.
			Pattern pattern = Pattern.compile(Common.getString(R.string.nInformationCenter, context));
			String strUrl = "http://www.j-poison-ic.or.jp/";
			// Returns a fixed literal and ignores strUrl and the match, so the link target here
			// does not depend on any variable.
			TransformFilter filter = new TransformFilter() {
				@Override
				public String transformUrl(Matcher match, String scheme) {
					return "http://www.j-poison-ic.or.jp/";	// URL遷移先
				}
	    	};
	    	Linkify.addLinks(label.getTextView(), pattern, strUrl, null, filter);
			layOut.addView(label);
		}
		//Foodpoisoning
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			// Food-poisoning part; its treatment list reuses ssoonaspossible2 from the tendon
			// section.
			label.setText(Common.getString(R.string.Foodpoisoning, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.ledfoodpoisoning, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Symptoms, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.elopsintoafever, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.wingandbreathing, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.otelicitvomiting, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.recoveryposition, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ssoonaspossible2, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.rtothephysician, context));
			layOut.addView(label);
		}

		// a14
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "a14", the last a section; its three sub-headings each get two indented
			// rows before the treatment list.
			label.setText(Common.getString(R.string.Heatstroke, context));
			viewMap.put("a14", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.nthermoregulation, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Heatcramp, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.andabdominalpain, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.mayslightlyrise, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Heatexhaustion, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.humiditycondition, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.peraturewillrise, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Heatstroke2, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.seizureandcoma, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.andpossiblydeath, context));
			layOut.addView(label);
		}

		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			// R.string.Treatment is shown as a Nomal row here, as in the nosebleed part, not as a
			// heading class.
			label.setText(Common.getString(R.string.Treatment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.dmakecomfortable, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.akraisethefeet, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.dilutedsaltwater, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.erandfantocool, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.nwithadrytowel, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ampsorexhaustion, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ssoonaspossible5, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.rdingtoprotocol3, context));
			layOut.addView(label);
		}

		// b
		{
			// b1
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "b1", the first accident-prevention section; every b section follows the
			// a sections in the page.
			label.setText(Common.getString(R.string.andaroundthehome, context));
			viewMap.put("b1", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Atthehome, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_16_0);
			ImageView imageView = new ImageView(context);
			// Indoor-hazards picture with a 200-pixel floor, followed by two indented rows and a
			// list of bullet rows.
			imageView.setId(349);
			imageView.setImageResource(R.drawable.nisseki_img_16_0);
			imageView.setMinimumHeight(200);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.oabucketofwater, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.rensperspectives, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ubfilledwithwater, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.machineinoperation, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Restroomstoilette, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.torpailwithwater, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.babypoolafteruse, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Pondintheyard, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Aroundthehouse, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_17_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(359);
			imageView.setImageResource(R.drawable.nisseki_img_17_0);
			imageView.setMinimumHeight(200);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.thingisdangerous, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.ccidentprevention, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.dmanholeandsewers, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Abandonedwell, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.outpebblesandsand, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Ditch, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Constructionsite, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.celesslakeandpond, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ewithlowhandrails, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.orirrigationditch, context));
			layOut.addView(label);
		}

		// b2
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "b2"; its index label reads Playinginwater, a different resource from
			// this header text.
			label.setText(Common.getString(R.string.cidentswaterplay, context));
			viewMap.put("b2", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.terplayandfishing, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_18_0);
			ImageView imageView = new ImageView(context);
			// Water-play picture; like the other b pictures it is decoded from a drawable and
			// reserves a fixed minimum height.
			imageView.setId(372);
			imageView.setImageResource(R.drawable.nisseki_img_18_0);
			imageView.setMinimumHeight(200);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.riveroralake, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.focusedonplaying, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.owedtoplayalone, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.withamuddybottom, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.byalakeorriver, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.gobjectsortrees, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.hewavesarehigh, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.seinwaterlevel, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.fetyisconfirmed, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.ctivitiesandsports, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_19_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(383);
			imageView.setImageResource(R.drawable.nisseki_img_19_0);
			imageView.setMinimumHeight(200);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.heckingforsafety, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.velswiththetide, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			// The h3_2 class here marks a sub-topic heading rather than the Treatment heading it
			// shows in the a sections.
			label.setText(Common.getString(R.string.ndsmallshipsafety, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.hemaximumcapacity, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.eatsunnecessarily, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.WearALifejacket, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.rongwindandwaves, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.inanunsafeplace, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.immersanddivers, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h3_2 label = new CustomLabel_Bold_Under_Color_h3_2(context);
			label.setText(Common.getString(R.string.gandcampingsafety, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.WhenSurfFishing, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.whenriverfishing, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.angeperiodically, context));
			layOut.addView(label);
		}

		// b3
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "b3"; this section reuses its own sub-heading resources, Beforeswimming
			// and Whileswimming, later as Nomal rows in the group-swimming part.
			label.setText(Common.getString(R.string.onwhileswimming, context));
			viewMap.put("b3", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Beforeswimming, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_20_0);
			ImageView imageView = new ImageView(context);
			// The three swimming pictures in this section each reserve at least 600 pixels.
			imageView.setId(399);
			imageView.setImageResource(R.drawable.nisseki_img_20_0);
			imageView.setMinimumHeight(600);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Checkphysical, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Donotswimsleeptired, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Donotswimaftermeal, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.AbstainswimIntoxicated, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Gotothebathroom, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Creanearsnails, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Wearswimsuit, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.warmup, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Numberofpeople, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Whileswimming, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_21_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(410);
			imageView.setImageResource(R.drawable.nisseki_img_21_0);
			imageView.setMinimumHeight(600);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Donotswimalone, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.floatationdevice, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.swamtherebefore, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.nderablazingsun, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.tedtimeofreturn, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Nohorseplay, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.endtobedrowning, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.erpersoninwater, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.eraboatoraraft, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.softheswimarea, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ctororsupervisor, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ddonotexceedit, context));
			layOut.addView(label);
		}
		{
			// A Nomal row inside the while-swimming bullets separates two runs of Midpoint rows.
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.youaremoretired, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.eningandweather, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.derwatercreatures, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Whileresting, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_22_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(427);
			imageView.setImageResource(R.drawable.nisseki_img_22_0);
			imageView.setMinimumHeight(600);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.physicalcondition, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.aterfromthebody, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.Restunderashade, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.renuousactivities, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ingcoldbeverages, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ndpreventsunburn, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.hysicalabnormality, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.swimmingasagroup, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			// Same resource as the Beforeswimming sub-heading above, shown here through
			// CustomLabel_Nomal as a label inside the group-swimming part.
			label.setText(Common.getString(R.string.Beforeswimming, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.alstoparticipate, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.dcountthenumber, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.andclarifyroles, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.anandbeprepared, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.han10individuals, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			// Reuses the Whileswimming resource, so editing it changes both the earlier heading
			// and this row.
			label.setText(Common.getString(R.string.Whileswimming, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.edifferentroles, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.etheiractivities, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.theswimmingarea, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.andwhileswimming, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.Whenoutofwater, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.sprogramsetting, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.getinaccidents, context));
			layOut.addView(label);
		}

		// b4
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "b4"; the index label reads ngadrowningvictim while this header reads
			// gadrowningvictim.
			label.setText(Common.getString(R.string.gadrowningvictim, context));
			viewMap.put("b4", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Fromtheground, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_23_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(452);
			imageView.setImageResource(R.drawable.nisseki_img_23_0);
			imageView.setMinimumHeight(200);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.orwithbarehands, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.latonyourstomach, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.ndclosebytopull, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.ngrescueequipments, context));
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_24_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(457);
			imageView.setImageResource(R.drawable.nisseki_img_24_0);
			imageView.setMinimumHeight(200);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.wtousearingbuoy, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.heendoftherope, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.owlypulltherope, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Inthewater, context));
			layOut.addView(label);
		}
		{
			// The in-water rescue part is a whole inflated table with code-set id 462 instead of
			// labels and pictures.
			View hTable3 = inflater.inflate(R.layout.nisseki_25, null);
			hTable3.setId(462);
			layOut.addView(hTable3);
		}

		// b5
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "b5"; it is followed at once by a 300-pixel-floor picture, with no
			// sub-heading in between.
			label.setText(Common.getString(R.string.DrowningVictim, context));
			viewMap.put("b5", label);
			layOut.addView(label);
		}
		{
			BitmapFactory.decodeResource(getResources(), R.drawable.nisseki_img_26_0);
			ImageView imageView = new ImageView(context);
			imageView.setId(464);
			imageView.setImageResource(R.drawable.nisseki_img_26_0);
			imageView.setMinimumHeight(300);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			layOut.addView(imageView);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.accidentsaswell, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.reexpellingwater, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.aterandstartCPR, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.uicklyaspossible, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.etoadministerCPR, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.letthewaterout, context));
			layOut.addView(label);
		}


		// c1
		{
			CustomLabel_Bold_Under_Color_h1 label = new CustomLabel_Bold_Under_Color_h1(context);
			// Header for "c1", the last viewMap entry; everything after this section is reachable
			// only by scrolling.
			label.setText(Common.getString(R.string.ElderlyAccident, context));
			viewMap.put("c1", label);
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.ccidentsinthehome, context));
			layOut.addView(label);
		}
		{
			View hTable4 = inflater.inflate(R.layout.nisseki_27, null);
			// The room-by-room advice in this section comes from six inflated tables, each
			// following its h2 sub-heading and each given its own id (473 to 488).
			hTable4.setId(473);
			layOut.addView(hTable4);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.burnsandchoking, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.tobeingbedbound, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.undingenvironment, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.eaccidentfreehome, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.tinginthehouse, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Livingroomhallway, context));
			layOut.addView(label);
		}
		{
			View hTable5 = inflater.inflate(R.layout.nisseki_28, null);
			hTable5.setId(480);
			layOut.addView(hTable5);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Stairs, context));
			layOut.addView(label);
		}
		{
			View hTable6 = inflater.inflate(R.layout.nisseki_29, null);
			hTable6.setId(482);
			layOut.addView(hTable6);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Kitchencounter, context));
			layOut.addView(label);
		}
		{
			View hTable7 = inflater.inflate(R.layout.nisseki_30, null);
			hTable7.setId(484);
			layOut.addView(hTable7);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.WC, context));
			layOut.addView(label);
		}
		{
			View hTable8 = inflater.inflate(R.layout.nisseki_31, null);
			hTable8.setId(486);
			layOut.addView(hTable8);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Bath, context));
			layOut.addView(label);
		}
		{
			View hTable9 = inflater.inflate(R.layout.nisseki_32, null);
			hTable9.setId(488);
			layOut.addView(hTable9);
		}
		{
			// Starts a titled part that has no index entry and no viewMap key, so the index cannot
			// jump to it; only scrolling reaches it.
			CustomLabel_Title label = new CustomLabel_Title(context);
			label.setText(Common.getString(R.string.reativemedicinebox, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Indent label = new CustomLabel_Indent(context);
			label.setText(Common.getString(R.string.imilarappearances, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.Preventingchoking, context));
			layOut.addView(label);
		}
		{
			// Choking-prevention table, followed by four bullet rows from resources.
			View hTable10 = inflater.inflate(R.layout.nisseki_33, null);
			hTable10.setId(492);
			layOut.addView(hTable10);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.ellandeatslowly, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.atingsolidfood, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.nyakutaroetc, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Midpoint label = new CustomLabel_Midpoint(context);
			label.setText(Common.getString(R.string.eeasytochokeon, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Bold_Under_Color_h2 label = new CustomLabel_Bold_Under_Color_h2(context);
			label.setText(Common.getString(R.string.MedicineBox, context));
			layOut.addView(label);
		}
		{
			// Medicine-box table with id 498, the largest id set in this method.
			View hTable11 = inflater.inflate(R.layout.nisseki_34, null);
			hTable11.setId(498);
			layOut.addView(hTable11);
		}
		{
			// Repeats the top banner as a footer with its own label, pattern and filter instances;
			// both read the same resources, so a change to SosRedCross2 affects both links.
			CustomLabel_TopBottomLine topBottomLine = new CustomLabel_TopBottomLine(context);
			topBottomLine.setText(Common.getString(R.string.SosRedCross, context));

			Pattern pattern = Pattern.compile(Common.getString(R.string.SosRedCross2, context));
			final String strUrl = getString(R.string.red_cross_society_link_uri);
			TransformFilter filter = new TransformFilter() {
				@Override
				public String transformUrl(Matcher match, String scheme) {
					return strUrl;	// URL遷移先
				}
	    	};
	    	Linkify.addLinks(topBottomLine.getTextView(), pattern, strUrl, null, filter);
			layOut.addView(topBottomLine);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.aidcoursematerial, context));
			layOut.addView(label);
		}
		{
			CustomLabel_Nomal label = new CustomLabel_Nomal(context);
			label.setText(Common.getString(R.string.Allrightsreserved, context));
			// Here the pattern comes from a different resource, JapaneseRedCross, than the label
			// text; only the part of the Allrightsreserved text matching it is linked, and the
			// rest stays plain.
			Pattern pattern = Pattern.compile(Common.getString(R.string.JapaneseRedCross, context));
			String strUrl = "http://www.jrc.or.jp/";
			TransformFilter filter = new TransformFilter() {
				@Override
				public String transformUrl(Matcher match, String scheme) {
					return "http://www.jrc.or.jp/";	// URL遷移先
				}
	    	};
	    	Linkify.addLinks(label.getTextView(), pattern, strUrl, null, filter);
			layOut.addView(label);
		}

		// The finished content reaches the screen in this single addView; until here nothing built
		// above is visible, even though mainLayout was already set as the build-done flag.
		mainLayout.addView(scrollView);
	}

	/**
	 * Finds the header stored under the tapped label's tag and scrolls so that header is at the
	 * top. getTop is measured inside layOut, the ScrollView's only child, so it equals the needed
	 * scroll offset. From scrollY 0, jumping to a header at 5200 leaves linkStack as [0, 5200]; a
	 * later jump to 9000 gives [0, 5200, 9000].
	 */
	@Override
	public void onClick(View v) {
		// The tag is a String such as "a4"; every tagged index label has a matching key put in
		// viewMap during the same build.
		View view = (View)viewMap.get(v.getTag());
		int top = view.getTop();

		// linkStack is created in onCreateView, so it is set whenever a built page exists; the
		// check just skips recording if it is absent.
		if (linkStack != null) {
			if (linkStack.isEmpty()) {
				// 現在のスクロール位置を記憶
				linkStack.addLast(scrollView.getScrollY());
			}
			// 戻り位置を記憶スタックPUSH
			linkStack.addLast(top);
		}

		// scrollTo moves at once without animation; ScrollView limits the offset to its scrollable
		// range, so a header near the bottom of the page may not reach the top of the screen.
		scrollView.scrollTo(0, top);
	}


    // 電話番号(ハイフン付)の部分を含む文字列に対して html:tel の書式を付加し
    // ＜tel:番号＞ にすることでタップ時に発信画面に遷移させる
    private void setTextTelLing(CustomLabel_Nomal label, int nMsg)
    {
		// Shows the resource text first, so the row has its text even when no number is found. The
		// text is read through the fragment's getText and cast to String.
		String strMsg = (String) getText(nMsg);
		label.setText(strMsg);
		
		// Only the first number matching TEL_NO_GET_PATTERN is taken; a second, different number
		// in the same text stays unlinked.
		String number = findTelNo(strMsg);				
		// findTelNo returns an empty string, never null, when nothing matches, so this early
		// return leaves the row as plain text without adding any link.
		if (number.isEmpty()) {
			return;
		}

		// tel:番号 で遷移先を指定
        final String strUrl = TEL_NO_LINK_HEAD + number;
        // Digits and hyphens have no special meaning outside a character class, so this pattern
        // matches the number literally; every place that exact number appears in the row is
        // linked.
        Pattern pattern = Pattern.compile(number);
        // Returns the full tel: URI for every match, so the matched text itself is not used to
        // build the target.
        TransformFilter filter = new TransformFilter()
        {
          public String transformUrl(Matcher match, String scheme) {
              return strUrl;
          }
        };

        // リンクを設定
        Linkify.addLinks(label.getTextView(), pattern, strUrl, null, filter);        
    }
	// 文字列から電話番号を抽出
	private String findTelNo(String strMessage) {

        // The pattern is compiled on each call; this runs three times per build. find scans from
        // the left and stops at the first match.
        Pattern ptnStr = Pattern.compile(TEL_NO_GET_PATTERN);
        Matcher mt = ptnStr.matcher(strMessage);

        // Empty string is the "no number" result; setTextTelLing tests it with isEmpty.
        String strTelNo = "";
        if (mt.find()) {
            strTelNo = mt.group();
        }
        return strTelNo;
	}

	/*------------------------------------------
	 * 画面の初期化（テーブルの設定）
	--------------------------------------------*/
	class initThread extends Thread {
		/**
		 * Runs on a background thread: it only sleeps, then posts the real work to handler, since
		 * views may be created and attached only on the main thread.
		 */
		public void run() {

			try {
				// Waits 200 ms before posting; an interrupt cuts the wait short and the build
				// still goes ahead, because the catch does nothing.
				sleep(200);
			} catch(InterruptedException e) {
			}

			// handler is set in onCreateView before onStart can start this thread.
			if (handler != null) {
				handler.post(new Runnable(){
					@Override
					public void run() {
						// A screen left during the wait builds nothing.
						if (!isAdded()) {
							return;
						}
						// Must run before the delayed HideWaitDialog, because that method only
						// finds the overlay after initSec has looked it up.
						initSec();

						handler.post(new Runnable(){

							@Override
							public void run() {
								chkScrollView();
							}
						});

						// Hides the overlay 300 ms after initSec returns, on the main thread, so
						// the overlay stays up for that extra time before the finished page is
						// revealed.
						handler.postDelayed(new Runnable(){
							@Override
							public void run() {
								HideWaitDialog();
							}
						}, 300);
					}
				});
			}
		}
	}

}
