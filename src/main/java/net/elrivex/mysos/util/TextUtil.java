/*
 * Static text helpers for the SOS screens and messages. They tidy geocoder addresses, wrap text
 * for dialogs, build SMS bodies, trim, truncate, fetch strings in a fixed language, and cut a
 * TextView to one line. For wrapping, insertLineBreak is the entry point. splitSpace cuts the text
 * into words, insertLineFeed packs the words into lines, and insertLineBreak2 breaks by character
 * count when there are no spaces. Bracketed command text is left out of every count. failMsg is
 * static state shared by setFailMsg and trimEx.
 */
package net.elrivex.mysos.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elrivex.mysos.Common;
import net.elrivex.mysos.R;
import net.elrivex.mysos.dto.Rescue;

public class TextUtil {

	/*
	 * 全半角スペース、改行コードの除去 全角：\u3000 半角：\s nbsp：\xA0
	 */
	final static String START_SPACES = "^[\\s　\\xA0]*"; // 先頭
	final static String END_SPACES = "[\\s　\\xA0]*$"; // 末尾

	/**
	 * Used by trimEx as a regular expression in replaceAll, so any metacharacters in it act as
	 * pattern syntax.
	 */
	static String failMsg = "";

	/**
	 * A body longer than this becomes empty instead of being truncated.
	 */
	private static final int SMS_MAX_LEN = 70;
	private static final String COMMAND_START = "[";
	private static final String COMMAND_END = "]";

	/**
	 * Removes the unnamed-road text. A string starting with the country resource becomes a long
	 * space if it is just the country or the country and capital. Otherwise the first 12
	 * characters are dropped when it splits into exactly two pieces on the postal resource, or the
	 * first 2 otherwise, and "、" is removed. The resource strings are used as regular expressions
	 * in replaceAll.
	 */
	public static String cleanAddressText(Context context_, String str) {
		str = str.replaceAll(context_.getString(R.string.unnamed_road), "");
		if (str.startsWith(context_.getString(R.string.japan))) { // 日本の住所の場合
			if (str.equals(context_.getString(R.string.japan)) || str.equals(context_.getString(R.string.japan_tokyo))) { // 国名・都名しかない場合
				str = context_.getString(R.string.long_space);
			} else {
				String[] tmpAdd = str.split(context_.getString(R.string.postal));
				if (tmpAdd.length == 2) {// 郵便番号が存在する場合
					str = str.substring(12);
				} else {// 普通の日本の住所
					str = str.substring(2);
				}

			}
			return str.replaceAll("\u3001", ""); // 「、」を取り除く
		}
		// The empty check applies only to strings that do not start with the country resource.
		if (str.equals("")) {
			return context_.getString(R.string.long_space);
		}
		return str.replaceAll(context_.getString(R.string.japan), "");
	}

	/**
	 * DialogFragment等、任意の位置で改行を行う際に用いる.
	 * 日本語のように、全角の場合、行末までの文字数が決まっている場合は、TextUtil.insertLineBreak2（）を使用
	 *
	 * @param str_
	 * @param LBChrNum_ 1行に入る文字数。負の値を指定すると、改行コードを単語として扱い、スペース単位で折り返す
	 * @return
	 */
	public static String insertLineBreak(String str_, int LBChrNum_) {
		if (LBChrNum_ == 0) {
			return str_;
		} // 文字数指定なしの場合は無視

		// With a positive width, blank text and text that already contains a newline come back
		// unchanged.
		if (str_.trim().equals("") || (LBChrNum_ > 0 && str_.contains("\n"))) {
			return str_;
		}
		boolean wordwrap = false;
		// A negative width turns on word-wrap mode; for example, -20 means 20 characters, with
		// newlines kept as separate tokens.
		if (LBChrNum_ < 0) {
			wordwrap = true;
			LBChrNum_ *= -1;
		}
		String[] rcvStr = splitSpace(str_, wordwrap); // スペースで分割
		// Text with no spaces is broken by character count instead of at words.
		if (rcvStr.length <= 1) {
			return TextUtil.insertLineBreak2(str_, LBChrNum_);
		} // スペースがなければ途中で強制改行
		else {
			return insertLineFeed(rcvStr, LBChrNum_, wordwrap);
		} // スペースで分割した場合の改行処理
	}

	/**
	 * Splits on single spaces, so consecutive spaces produce empty words. In word-wrap mode each
	 * newline becomes its own token, for example "ab\ncd" gives "ab", "\n", "cd".
	 */
	private static String[] splitSpace(String str_, boolean wordwrap_) {
		String[] rtnStr = str_.substring(0, str_.length()).split(" ");
		if (wordwrap_) {
			List<String> tmpListArray = new ArrayList<String>();
			for (String str : rtnStr) {
				if (!str.contains("\n")) {
					tmpListArray.add(str);
					continue;
				}
				StringBuffer tmpSb = new StringBuffer();
				for (int i = 0; i < str.length(); i++) {
					final String CHR = String.valueOf(str.charAt(i));
					if (CHR.equals("\n")) {
						tmpListArray.add(tmpSb.toString());
						tmpListArray.add("\n");
						tmpSb.delete(0, tmpSb.length());
					} else {
						tmpSb.append(CHR);
					}
				}
				tmpListArray.add(tmpSb.toString());
			}
			rtnStr = tmpListArray.toArray(new String[0]);
		}
		return rtnStr;
	}

	/**
	 * Packs words greedily, and the count includes the space appended after each word. For
	 * example, "aa","bb","cc" with width 5 gives "aa " (3), then "aa bb " (5 + 0 fits), then "cc"
	 * overflows. The result is "aa bb \ncc ".
	 */
	private static String insertLineFeed(String[] rcvStr_, int LBChrNum_, boolean wordwrap_) {
		StringBuffer rtnSb = new StringBuffer();
		StringBuilder tmpStrBl = new StringBuilder();
		int counter = 0;
		while (counter < rcvStr_.length) {
			if ((delCommandLen(tmpStrBl.toString()) + delCommandLen(rcvStr_[counter])) > LBChrNum_) {
				// A word longer than the width on an empty line is placed on its own line without
				// being broken.
				if (tmpStrBl.length() == 0) {
					tmpStrBl.append(rcvStr_[counter]);
					counter++;
				}
				if (counter < rcvStr_.length && counter > 0) {
					if (rcvStr_[counter - 1].length() > 0 && !rcvStr_[counter - 1].substring(rcvStr_[counter - 1].length() - 1, rcvStr_[counter - 1].length()).equals("\n")) {
						tmpStrBl.append("\n");
					}
				}
				rtnSb.append(tmpStrBl);
				tmpStrBl = new StringBuilder();
			} else {
				tmpStrBl.append(rcvStr_[counter]);
				// In word-wrap mode a newline token flushes the current line at once.
				if (wordwrap_ && rcvStr_[counter].equals("\n")) {
					rtnSb.append(tmpStrBl);
					tmpStrBl.delete(0, tmpStrBl.length());
					counter++;
				} else {
					if (!wordwrap_) {
						tmpStrBl.append(" ");
					} else {
						if (!rcvStr_[counter].equals("\n")) {
							tmpStrBl.append(" ");
						}
					}
					counter++;
					if (counter >= rcvStr_.length) {
						rtnSb.append(tmpStrBl);
					}
				}
			}
		}
		String rtnStr = rtnSb.toString();
		// Collapses runs of newlines and removes a space that directly follows a newline.
		if (wordwrap_) {
			Pattern p = Pattern.compile("\n+");
			Matcher m = p.matcher(rtnStr);
			rtnStr = m.replaceAll("\n");
			p = Pattern.compile("\n ");
			m = p.matcher(rtnStr);
			rtnStr = m.replaceAll("\n");
		}
		return rtnStr;
	}

	/**
	 * 挿入処理の前処理。 コマンドの文字数をカウント外にする。 例） "あ[A]" = 1文字
	 *
	 * @param str_ 文字列
	 * @return 文字数
	 */
	private static int delCommandLen(String str_) {
		// The brackets and everything between them are not counted, so "あ[A]" counts as 1. An
		// unclosed "[" excludes the rest of the string.
		if (!str_.contains(COMMAND_START)) {
			return str_.length();
		}
		int rtnVal = 0;
		boolean cmdFlg = false;
		for (int i = 0; i < str_.length(); i++) {
			final String CHR = str_.substring(i, i + 1);
			if (CHR.equals(COMMAND_START)) {
				cmdFlg = true;
				continue;
			} else if (CHR.equals(COMMAND_END)) {
				cmdFlg = false;
				continue;
			}
			if (!cmdFlg) {
				rtnVal++;
			}
		}
		return rtnVal;
	}

	/**
	 * 1行に入りきらない文字列を折り返す。 コマンド文字「[]」で括った文字列は、文字数から省く。
	 *
	 * @param str_
	 * @param LB_Chr_num_ 折り返し文字数
	 * @return
	 */
	public static String insertLineBreak2(String str_, int LB_Chr_num_) {
		// The break is inserted before the next character once the count reaches the width, so
		// there is no trailing newline. For example, "abcdef" with width 3 gives "abc\ndef".
		// Within a command, "]" cancels its own increment, so "[A]" adds 0.
		StringBuilder rtnStrBl = new StringBuilder();
		StringBuilder tmpStrBl = new StringBuilder();
		int index = 0;// 現在の文字数
		boolean cmdFlg = false; // True = カウントを進めない（コマンド文字）、False= カウントを進める（印字文字）
		for (int i = 0; i < str_.length(); i++) {
			if (index >= LB_Chr_num_) {
				rtnStrBl.append(tmpStrBl.append("\n"));
				tmpStrBl = new StringBuilder();
				index = 0;
			}

			// 1文字ずつ加算していくことを想定
			final String CHR = str_.substring(i, i + 1);

			if (CHR.equals(COMMAND_START)) {
				cmdFlg = true;
			} else if (CHR.equals(COMMAND_END)) {
				cmdFlg = false;
				index--;
			}
			if (!cmdFlg) {
				index++;
			}
			tmpStrBl.append(CHR);

			// 最後の文字だったら、加算
			if (i == (str_.length() - 1)) {
				rtnStrBl.append(tmpStrBl);
			}
		}

		return rtnStrBl.toString();
	}

	/**
	 * SMSのテキスト文（原文）を作成して返す。※ メッセージの長さ制限として70文字制限あり
	 *
	 * @param context_
	 * @param optMsg
	 * @param optType SOS送信方法「EMERGENCY=救助、MY_CONTACT=マイコンタクト」
	 * @return
	 */
	public static String makeEmergencySmsText(Context context_, String optMsg, SEND_MSG_SW optType) {
		// EMERGENCY puts the SentFrom2 text before the optional message; MY_CONTACT puts the
		// message before the SentFrom text. Callers get an empty string when the result exceeds 70
		// characters.
		StringBuilder message = new StringBuilder();

		switch (optType) {
			case EMERGENCY:
				message.append(context_.getString(R.string.SentFrom2));
				if (!TextUtils.isEmpty(optMsg)) { // 追加メッセージがあれば。
					message.append("\n");
					message.append(optMsg);
				}
				break;
			case MY_CONTACT: // 緊急コンタクトの場合
				if (!TextUtils.isEmpty(optMsg)) { // 追加メッセージがあれば。
					message.append(optMsg);
					message.append("\n");
				}
				message.append(context_.getString(R.string.SentFrom));
				break;
			default:
				break;
		}

		String smsStr = message.toString();
		if (smsStr.length() > TextUtil.SMS_MAX_LEN) { // 規定文字数超えてたら空にする。
			smsStr = "";
		}

		return smsStr;
	}

	public enum SEND_MSG_SW {EMERGENCY, MY_CONTACT}

	public static void setFailMsg(String failMsg_) {
		failMsg = failMsg_;
	}

	/**
	 * 前後の全半角スペース、改行と、失敗メッセージを除去する。
	 *
	 * @param str_
	 * @return
	 */
	static String trimEx(final String str_) {
		// Strips leading and trailing half-width, full-width and non-breaking spaces, then removes
		// every match of failMsg anywhere, then trims again.
		return str_.replaceAll(START_SPACES, "").replaceAll(END_SPACES, "").replaceAll(failMsg, "").trim();
	}

	/**
	 * 文字列の右から指定文字数を取得。
	 *
	 * @param text
	 * @param length
	 * @return
	 */
	public static String right(String text, int length) {
		try {
			// For example, right("abcdef", 3) gives "def". A length longer than the text returns
			// the whole text. A negative length, or a null text, hits the catch and returns text
			// as it is.
			return text.length() >= length ? text.substring(text.length() - length) : text;
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * 端末の言語設定に関わらず、指定言語のリソースＩＤから文字列を取得する
	 *
	 * @param context_
	 * @param id
	 * @param langStr 'langStr'で指定した言語コードの言語で返される。
	 * @return
	 */
	public static String getStringLanguage(Context context_, int id, String langStr) {
		// A configuration context per call leaves the app's own configuration untouched.
		Configuration conf = new Configuration();
		conf.setToDefaults();
		conf.locale = Common.convLangLocale(langStr);
		Resources res = context_.createConfigurationContext(conf).getResources();
		return res.getString(id);
	}

	/**
	 * 端末の言語設定に関わらず、日本語リソースＩＤから文字列を取得する
	 *
	 * @param context_
	 * @param id
	 * @return 日本文字列が返される。
	 */
	public static String getStringJapanese(Context context_, int id) {
		return getStringLanguage(context_, id, "ja");
	}

	/**
	 * 文字列をオミットする。
	 *
	 * @param result
	 * @param maxLength
	 * @return
	 */
	public static String omitWord(String result, int maxLength) {
		// Cuts so the result, including the "…", is maxLength characters long; for example,
		// "abcdef" with 4 gives "abc…". With 1, a single character is returned with no ellipsis.
		if (result.length() <= maxLength) {
			return result;
		}

		switch (maxLength) {
			case 0:
				return "";
			case 1:
				return result.substring(0, 1);
			case 2:
				return result.substring(0, 1) + "…";
			default:
				return result.substring(0, maxLength - 1) + "…";
		}
	}

	/**
	 * GoolgeMap形式のString文を作成して返す。
	 *
	 * @param context_
	 * @param r
	 * @return
	 */
	public static String makeGoogleMapString(Context context_, Rescue r) {
		String pinStr = context_.getString(R.string.SosPointTitle) + "(" + String.valueOf(r.latitude) + "," + String.valueOf(r.longitude) + ")";
		// Builds a geo URI that queries the coordinates at zoom 16, labelled with the title and
		// coordinates in parentheses.
		return "geo:0,0?q=" + String.valueOf(r.latitude) + "," + String.valueOf(r.longitude) + "(" + pinStr + ")&z=16";
	}

	/**
	 * 下線付きのString文にして返す。
	 *
	 * @param str
	 * @return
	 */
	public static SpannableString setUnderLine(String str) {
		SpannableString sStr = new SpannableString(str);
		sStr.setSpan(new UnderlineSpan(), 0, sStr.length(), 0);
		return sStr;
	}

	/**
	 * OnGlobalLayoutListenerを解除する。
	 *
	 * @param observer
	 * @param listener
	 */
	public static void removeGlobalOnLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (observer == null) {
			return;
		}
		observer.removeOnGlobalLayoutListener(listener);
	}

	/**
	 * TextViewのテキストを1行に省略表示させる
	 *
	 * @param textView テキスト省略をかけるTextView
	 */
	public static void ellipsize(final TextView textView) {
		// バージョンによるEllipsize処理の分岐は行わない。
		final ViewTreeObserver.OnGlobalLayoutListener eliipsizeListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// First pass: cut at the end of line one minus one character and add "...". The
				// setText call triggers another layout. Second pass: cut at the line end, or one
				// character earlier if the character at that index is ASCII, then remove the
				// listener. Text that already fits in one line just removes the listener.
				if (textView.getLineCount() > MAX_LINES) {
					int lineEndIndex = textView.getLayout().getLineEnd(0);
					int endIndex = isPassedOnce ? lineEndIndex : lineEndIndex - 1;
					CharSequence text = textView.getText();

					CharSequence newText = text.subSequence(0, isPassedOnce && isTooShortToReplace(text, lineEndIndex) ? (endIndex - 1) : endIndex) + REPLACER;

					// If only "..." would remain, the text is left as it is and the listener stays
					// registered.
					if (REPLACER.equals(String.valueOf(newText))) {
						return;
					}

					textView.setText(newText);

					// GlobalLayoutInterfaceのremoveを行うためViewTreeObserverが必要になる
					if (isPassedOnce) {
						removeGlobalOnLayoutListener(textView.getViewTreeObserver(), this);
					}

					isPassedOnce = true;

				} else {
					removeGlobalOnLayoutListener(textView.getViewTreeObserver(), this);
				}

				// Runs at the end of every pass, so a caller can keep the view hidden until the
				// cut is done.
				textView.setVisibility(View.VISIBLE);
			}

			// 行末の文字が「...」かASCII文字なら、もう1文字前で切る
			private boolean isTooShortToReplace(CharSequence text, int index) {
				String lastStr = String.valueOf(text.charAt(index));

				if (REPLACER.equals(lastStr)) { // 「...」表示だったら
					return true;
				}
				return isAnASCII(lastStr);
			}

			// 1文字がASCII文字かどうか
			private boolean isAnASCII(String str) {
				Pattern pattern = Pattern.compile("^[\\p{ASCII}]$");// 半角英数
				Matcher matcher = pattern.matcher(str);
				return matcher.find();
			}

			private final String REPLACER = "...";
			private boolean isPassedOnce = false;
			private final int MAX_LINES = 1;
		};

		textView.getViewTreeObserver().addOnGlobalLayoutListener(eliipsizeListener);
	}

	/**
	 * messageに新しい文字列を加える
	 *
	 * @param message  メッセージをビルダーで追加
	 * @param addMsg 新しい文字列
	 */
	public static void addMissingMsg(StringBuilder message, String addMsg) {
		// Does nothing when addMsg already appears anywhere in the message; otherwise it adds a
		// blank line first. For example, "A" plus "B" gives "A\n\nB".
		if (!message.toString().contains(addMsg)) {
			if (message.length() != 0) {
				message.append("\n");
				message.append("\n");
			}
			message.append(addMsg);
		}
	}

	public static String null2nullChr(String str) {
		return str == null ? "" : str;
	}

}
