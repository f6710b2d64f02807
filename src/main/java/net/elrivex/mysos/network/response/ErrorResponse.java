package net.elrivex.mysos.network.response;

import net.elrivex.mysos.dto.NetworkResponse;

/**
 * Extends Throwable, not Exception, so catch (Exception e) does not catch it. Callers must catch
 * ErrorResponse or Throwable.
 */
public class ErrorResponse extends Throwable {

    /**
     * レスポンスデータ
     */
    public final NetworkResponse networkResponse;

    /**
     * リクエストからの経過時間
     */
    private long networkTimeMs;

    /**
     * コンストラクタ
     */
    public ErrorResponse() {
        // Only the NetworkResponse constructor sets this. Every other constructor leaves it null,
        // so readers must null-check.
        this.networkResponse = null;
    }

    /**
     * コンストラクタ
     * @param response レスポンスデータ
     */
    public ErrorResponse(NetworkResponse response) {
        this.networkResponse = response;
    }

    /**
     * コンストラクタ
     * @param exceptionMessage 例外
     */
    public ErrorResponse(String exceptionMessage) {
        super(exceptionMessage);
        this.networkResponse = null;
    }

    /**
     * コンストラクタ
     * @param exceptionMessage 例外
     * @param reason 要因
     */
    public ErrorResponse(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
        this.networkResponse = null;
    }

    /**
     * コンストラクタ
     * @param cause 要因
     */
    public ErrorResponse(Throwable cause) {
        super(cause);
        this.networkResponse = null;
    }

    /**
     * リクエストからの経過時間を設定
     * @param networkTimeMs リクエストからの経過時間
     */
    void setNetworkTimeMs(long networkTimeMs) {
        this.networkTimeMs = networkTimeMs;
    }

    /**
     * リクエストからの経過時間を取得
     * @return リクエストからの経過時間
     */
    public long getNetworkTimeMs() {
        return networkTimeMs;
    }
}
