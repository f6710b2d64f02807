/*
 * Loads an XML resource whose root element is extras into a Bundle through
 * Resources.parseBundleExtras. It then maps between the Bundle's numeric-string keys and its
 * string values in both directions.
 */
package net.elrivex.mysos.util;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * GetResourcesKeyValueクラス
 */
public class GetResourcesKeyValue {

	// リソースタグ
	public static final String TAG_EXTRAS = "extras";
	// エラーコード
	public static final Integer KEY_NON = -1;

	/**
	 * バンドル情報を取得する。(xmlよりKeyValueのXMLS形式を読み込む)
	 * @param	resources
	 * @param	id
	 * @return	バンドル
	 * @throws	Resources.NotFoundException
	 */
	public static Bundle getResourcesExtras(Resources resources, int id) throws Resources.NotFoundException {
		return getResourcesExtras(resources, TAG_EXTRAS, id);
	}

	/**
	 * バンドル情報を取得する。(xmlよりKeyValueのXMLS形式を読み込む)
	 * @param	resources
	 * @param	tag			XMLフォーマットの中のタグキー
	 * @param	id			xmlid
	 * @return	バンドル
	 * @throws	Resources.NotFoundException
	 */
	private static Bundle getResourcesExtras(Resources resources, String tag, int id) throws Resources.NotFoundException {
		XmlResourceParser parser = resources.getXml(id);
		try {
			int eventType = XmlPullParser.START_DOCUMENT;
			// Skips the prolog to the first start tag; a document with no element, or a different
			// root name, is rejected.
			while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
			}
			if (eventType != XmlPullParser.START_TAG) {
				throw new XmlPullParserException("No start tag found");
			}
			if (!parser.getName().equals(tag)) {
				throw new XmlPullParserException("Unknown start tag. Should be '" + tag + "'");
			}
			Bundle data = new Bundle();
			resources.parseBundleExtras(parser, data);
			return data;
		} catch (Exception e) {
			// Every parse failure surfaces as NotFoundException, with the original exception kept
			// as its cause; the parser is closed in every case.
			Resources.NotFoundException rnf = new Resources.NotFoundException();
			rnf.initCause(e);
			throw rnf;
		} finally {
			parser.close();
		}
	}

	/**
	 * Bundleより、Keyのリソースを取得する。
	 * @param	bundle
	 * @param	strVal
	 * @return	key
	 */
	public static Integer getKey(Bundle bundle, String strVal) {
		Integer key = KEY_NON;
		try {
			// A linear scan returns the first key whose value equals strVal, in keySet order,
			// which is not defined when values repeat. A non-string or null value, or a
			// non-numeric key, throws inside the loop, stops the search and leaves -1.
			for (String bundleKey : bundle.keySet()) {
				if (((String) bundle.get(bundleKey)).equals(strVal)) {
					key = Integer.parseInt(bundleKey);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return key;
	}

	/**
	 * KeyValue変換(文字からコード)
	 * @param	bundle
	 * @param	strVal
	 * @return	変換後の文字列
	 */
	public static String convCharToCode(Bundle bundle, String strVal) {
		// An unmatched value gives "-1".
		Integer key = getKey(bundle, strVal);
		return String.valueOf(key);
	}

	/**
	 * KeyValue変換(コードから文字)
	 * @param	bundle
	 * @param	code
	 * @return	変換後の文字列
	 */
	public static String convCodeToChar(Bundle bundle, String code) {
		// A missing code gives null.
		return bundle.getString(code);
	}
}
