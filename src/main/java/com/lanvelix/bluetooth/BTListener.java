/*
 * Callback that receives each complete text message read from the scanner.
 */
package com.lanvelix.bluetooth;

/*
 * Receives the messages read from the Bluetooth scanner by BTUtilities
 */

public interface BTListener {
	public void btData(String data);
}
