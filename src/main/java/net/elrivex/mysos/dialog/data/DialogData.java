/*
 * Serializable holder for the parts of a simple dialog: title, message, a positive and a negative
 * button each with a label and a click listener, list items with one shared listener, and a flag
 * for whether cancelling is allowed. Each setter only stores its values, and the getters return
 * them unchanged. Each label is always set together with its listener, so they are stored as a
 * pair. Java serialization of an instance succeeds only if every listener stored is null or itself
 * Serializable.
 */
package net.elrivex.mysos.dialog.data;

import android.content.DialogInterface;

import java.io.Serializable;

public class DialogData implements Serializable{
	// シリアルバージョンID
	private static final long serialVersionUID = 1723394910483430329L;

	// タイトル。setTitle(String)参照。
	private String title;

	// メッセージ。setMessage(String)参照。
	private String message;

	// はいボタンのラベルおよびクリックリスナ設定。setPositiveLabel(String, OnClickListener)参照。
	private String positiveLabel;
	/**
	 * Assigned only through setPositiveLabel, together with positiveLabel.
	 */
	private DialogInterface.OnClickListener positiveListener;

	// いいえボタンのラベルおよびクリックリスナ設定。setNegativeLabel(String, OnClickListener)参照。
	private String negativeLabel;
	/**
	 * Assigned only through setNegativeLabel, together with negativeLabel.
	 */
	private DialogInterface.OnClickListener negativeListener;

	// リストアイテムおよびクリックリスナ設定。setItems(String[], OnClickListener)参照。
	private String[] items;
	/**
	 * One listener for all items; the array is stored by reference, so later changes to the
	 * caller's array show here.
	 */
	private DialogInterface.OnClickListener itemListener;

	// ダイアログのキャンセルを許可する場合はtrueを指定。
	private boolean isCanceled;
	
	public String getTitle() {
	    return title;
	}

	/**
	 * タイトルを設定する。
	 * @param title タイトル文字列。
	 */
	public void setTitle(String title) {
	    this.title = title;
	}
	
	public String getMessage() {
	    return message;
	}
	
	/**
	 * メッセージを設定する。
	 * @param message メッセージ文字列。
	 */
	public void setMessage(String message) {
	    this.message = message;
	}
	
	public String getPositiveLabel() {
	    return positiveLabel;
	}
	
	/**
	 * はいボタンのラベルおよびクリックリスナを設定する。
	 * 
	 * @param positiveLabel はいボタンに表示するテキスト。
	 * @param positiveListener はいボタンをタップしたときのリスナ。
	 */
	public void setPositiveLabel(String positiveLabel, DialogInterface.OnClickListener positiveListener) {
	    // Passing a null listener clears any listener stored before while still setting the label.
	    this.positiveLabel = positiveLabel;
	    this.positiveListener = positiveListener;
	}

	public DialogInterface.OnClickListener getPositiveListener() {
	    return positiveListener;
	}

	public String getNegativeLabel() {
	    return negativeLabel;
	}
	
	/**
	 * いいえボタンのラベルおよびクリックリスナを設定する。
	 * 
	 * @param negativeLabel いいえボタンに表示するテキスト。
	 * @param negativeListener いいえボタンをタップしたときのリスナ。
	 */
	public void setNegativeLabel(String negativeLabel, DialogInterface.OnClickListener negativeListener) {
	    this.negativeLabel = negativeLabel;
	    this.negativeListener = negativeListener;
	}
	
	public DialogInterface.OnClickListener getNegativeListener() {
	    return negativeListener;
	}

	public String[] getItems() {
	    return items;
	}
	
	/**
	 * リストアイテムおよびクリックリスナを設定する。
	 * 
	 * @param items リストアイテムに表示するテキスト。
	 * @param itemListener リストアイテムをタップしたときのリスナ。
	 * @see #setPositiveLabel
	 * @see #setNegativeLabel
	 */
	public void setItems(String[] items, DialogInterface.OnClickListener itemListener) {
	    this.items = items;
	    this.itemListener = itemListener;
	}
	
	public DialogInterface.OnClickListener getItemListener() {
	    return itemListener;
	}

	/**
	 * True means cancelling is permitted, as set through setCanceled; it does not report that a
	 * cancel happened.
	 */
	public boolean isCanceled() {
		return isCanceled;
	}

	/**
	 * ダイアログのキャンセルを許可するか否かを設定する。
	 * 
	 * @param isCanceled ダイアログをキャンセルできるようにする場合はtrueを指定。
	 * @see #setPositiveLabel
	 * @see #setNegativeLabel
	 */
	public void setCanceled(boolean isCanceled) {
		this.isCanceled = isCanceled;
	}

	/**
	 * @return the serialversionuid
	 */
	public static long getSerialVersionUID() {
		// Returns the constant used by Java serialization for version checks.
		return serialVersionUID;
	}
}
