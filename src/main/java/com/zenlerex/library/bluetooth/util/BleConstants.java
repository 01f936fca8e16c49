/*
 * An empty class with no fields or methods.
 */
package com.zenlerex.library.bluetooth.util;

public class BleConstants {
}
