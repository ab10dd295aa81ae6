package com.wm.data;

/**
 * An object that can be written to and read from an IData.
 */
public interface IDataPortable
{
    public IData getAsData();

    public void setFromData(IData data);
}
