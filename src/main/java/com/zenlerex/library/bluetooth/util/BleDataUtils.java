/*
 * Renders byte arrays as uppercase hexadecimal text, two digits per byte, for log and test output.
 */
package com.zenlerex.library.bluetooth.util;

/**
 * 数据转换工具
 */
public class BleDataUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转十六进制字符串, e.g. {0x01, (byte) 0xAB} gives "01AB".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops sign bits, so (byte) 0xAB gives A then B.
            hex.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }
}
