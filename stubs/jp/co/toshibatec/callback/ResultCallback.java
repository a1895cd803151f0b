// Stand-in for the RFID reader's SDK, written from MelnoNix's calls; not the maker's code. See README.md.
package jp.co.toshibatec.callback;

/**
 * <pre>
 * 設定などの要求の結果を一回返します。
 * </pre>
 */
public interface ResultCallback {
	void onCallback(int resultCode, int resultCodeExtended);
}
