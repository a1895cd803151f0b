/*
 * Receives a result code and extended code, such as 301 and 22.
 */
package jp.co.melnonix.callback;

/**
 * <pre>
 * 電池残量不足などのエラーを通知します。
 * </pre>
 */
public interface ErrorEvent {
	void errorEvent(int resultCode, int resultCodeExtended);
}
