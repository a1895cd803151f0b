package jp.co.melnonix.callback;

/**
 * <pre>
 * トリガーが離され、電波が停止したことを通知します。
 * </pre>
 */
public interface TriggerOffEvent {
	void triggerOffEvent();
}
