package com.wm.net.resources;

/**
 * English messages for listener and secure socket failures.
 */
public class ServerListenerExceptionBundle_en extends ServerListenerExceptionBundle
{
}
