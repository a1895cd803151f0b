/*
 * Receives the start or stop result code and an Error.
 */
package jp.co.melnonix.callback;

/**
 * <pre>
 * 探索の開始・停止の結果を通知します。resultCodeは0で成功です。
 * </pre>
 */
public interface FinCallback {
	void finCallback(int resultCode, Error error);
}
