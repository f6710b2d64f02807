package net.elrivex.mysos.util;

/**
 * All methods have empty bodies, so nothing is logged. Arguments are still evaluated at each call
 * site.
 */
public class LogEx {
    /**
     * デバッグログ出力.
     *
     * @param group ロググループ名
     * @param str 出力メッセージ
     */
    public static void d(String group, String str) {

    }

    /**
     * インフォログ出力.
     *
     * @param group ロググループ名
     * @param str 出力メッセージ
     */
    public static void i(String group, String str) {

    }

    /**
     * 警告ログ出力.
     *
     * @param group ロググループ名
     * @param str 出力メッセージ
     */
    public static void w(String group, String str) {

    }

    /**
     * エラーログ出力.
     *
     * @param group ロググループ名
     * @param str 出力メッセージ
     */
    public static void e(String group, String str) {

    }

    /**
     * エラーログ出力.
     *
     * @param group ロググループ名
     * @param e 例外
     */
    public static void e(String group, Exception e) {

    }


    /**
     * 詳細ログ出力.
     *
     * @param group ロググループ名
     * @param str 出力メッセージ
     */
    public static void v(String group, String str) {

    }

    /**
     * スタックログ出力.
     *
     */
    public static void stackLog() {

    }
}
