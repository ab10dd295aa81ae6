package com.wm.util.coder;

import com.wm.data.IData;

/**
 * An object that writes itself to, and reads itself from, an IData.
 */
public interface IDataCodable
{
    public IData getIData();

    public void setIData(IData data);
}
