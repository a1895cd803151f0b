package jp.co.melnonix.callback;

/**
 * <pre>
 * トリガーが引かれ、読み取りが始まったことを通知します。
 * </pre>
 */
public interface TriggerOnEvent {
	void triggerOnEvent();
}
