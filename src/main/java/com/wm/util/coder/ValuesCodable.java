package com.wm.util.coder;

import com.wm.util.Values;

/**
 * An object that writes itself to, and reads itself from, a Values.
 */
public interface ValuesCodable
{
    public Values getValues();

    public void setValues(Values values);
}
