package jp.co.melnonix.callback;

/**
 * <pre>
 * パートナンバのフィルター設定が終わったことを通知します。
 * </pre>
 */
public interface SettingEndEvent {
	void settingEndEvent();
}
