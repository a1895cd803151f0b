/*
 * Receives the device angle in degrees; the test expects 90 when facing east.
 */
package jp.co.melnonix;

/**
 * <pre>
 * 端末センサーから求めた角度（-180～180）を通知します。
 * </pre>
 */
public interface DeviceSensorListener {
	void deviceSensorEvent(float realAngle);
}
