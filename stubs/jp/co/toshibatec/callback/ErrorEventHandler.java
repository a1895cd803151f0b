// Stand-in for the RFID reader's SDK, written from MelnoNix's calls; not the maker's code. See README.md.
package jp.co.toshibatec.callback;

/**
 * <pre>
 * 読み取り中のエラー（トリガーオフ、リーダー消失、電池残量不足など）を返します。
 * </pre>
 */
public interface ErrorEventHandler {
	void onEvent(int resultCode, int resultCodeExtended);
}
