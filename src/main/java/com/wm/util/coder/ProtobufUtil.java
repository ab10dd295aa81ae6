package com.wm.util.coder;

/**
 * Helpers between namespace names and protocol buffer names.
 */
public class ProtobufUtil {

    /**
     * The protocol buffer name of a namespace name: the folder separator ':' becomes '.', so
     * "orders.docs:Order" names message Order in package orders.docs, and any other character
     * not allowed in a protocol buffer name (letters, digits, '_' and '.') becomes '_'.
     */
    public static String encodeISName(String name) {
        return name == null ? null : name.replace(':', '.').replaceAll("[^A-Za-z0-9_.]", "_");
    }
}
