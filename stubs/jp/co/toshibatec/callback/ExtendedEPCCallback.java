// Stand-in for the RFID reader's SDK, written from MelnoNix's calls; not the maker's code. See README.md.
package jp.co.toshibatec.callback;

/**
 * <pre>
 * 拡張EPC報告の設定を返します。
 * </pre>
 */
public interface ExtendedEPCCallback {
	void onCallback(int phase, int rssi, int antenna, int resultCode, int resultCodeExtended);
}
