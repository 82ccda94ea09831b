/*
 * Stand-in for the IBM runtime's com.ibm.misc.HexDumpEncoder: only the member
 * this project calls.
 */
package com.ibm.misc;

/**
 * This class writes bytes as a hex dump: the offset, sixteen bytes in hex and
 * the same bytes as printable ASCII on each line.
 */
public class HexDumpEncoder {

    public String encodeBuffer(byte[] buffer) {
        StringBuilder dump = new StringBuilder();
        for (int offset = 0; offset < buffer.length; offset += 16) {
            StringBuilder text = new StringBuilder();
            dump.append(String.format("%04X: ", offset));
            for (int i = offset; i < offset + 16; i++) {
                if (i < buffer.length) {
                    int b = buffer[i] & 0xff;
                    dump.append(String.format("%02X ", b));
                    text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    dump.append("   ");
                }
            }
            dump.append(' ').append(text).append('\n');
        }
        return dump.toString();
    }
}
