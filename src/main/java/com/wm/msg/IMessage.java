package com.wm.msg;

import com.wm.data.IData;

/**
 * A message a trigger receives: the name of its document type and its data.
 */
public interface IMessage {

    public String getMessageType();

    public IData getData();
}
