package com.wm.util;

import java.io.ByteArrayOutputStream;

/**
 * An output stream that collects what is written into a growing byte buffer.
 */
public class ByteOutputBuffer extends ByteArrayOutputStream
{
}
