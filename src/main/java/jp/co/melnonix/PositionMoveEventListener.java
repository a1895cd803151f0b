/*
 * Receives the target direction, power fraction and device angle for each position event.
 */
package jp.co.melnonix;

/**
 * <pre>
 * ターゲットの方向（絶対角）、パワーの割合（1:遠い～0:近い）と端末の角度を通知します。
 * </pre>
 */
public interface PositionMoveEventListener {
	void positionMoveEvent(float absoluteAngle, float power, float realAngle);
}
