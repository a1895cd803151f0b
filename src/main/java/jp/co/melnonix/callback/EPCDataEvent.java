package jp.co.melnonix.callback;

/**
 * <pre>
 * パートナンバの探索で選択したタグのEPCを通知します。
 * </pre>
 */
public interface EPCDataEvent {
	void dataEvent(String epc);
}
