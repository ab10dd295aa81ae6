package com.wm.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Base64 coding of bytes, and of text read back in a given encoding.
 */
public class Base64
{
    public static byte[] encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encode(data);
    }

    /**
     * The decoded bytes as text in the server's net encoding.
     */
    public static String decode(String data)
    {
        return new String(java.util.Base64.getMimeDecoder().decode(data), Charset.forName(EncUtil.getNetEncoding()));
    }

    public static String decodeUTF8(String data)
    {
        return new String(java.util.Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
    }
}
