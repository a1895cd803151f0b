// Stand-in for the RFID reader's SDK, written from MelnoNix's calls; not the maker's code. See README.md.
package jp.co.toshibatec.callback;

/**
 * <pre>
 * 電池残量と充電状態（1:充電中）を返します。
 * </pre>
 */
public interface BatteryExtendedDataCallback {
	void onCallback(int level, int chargingState, int resultCode, int resultCodeExtended);
}
