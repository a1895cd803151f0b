package jp.co.melnonix;

/**
 * <pre>
 * 発見後、読み取ったタグのRSSIを通知します（読めない場合は-1）。
 * </pre>
 */
public interface RssiEventListener {
	void rssiEvent(int rssi);
}
