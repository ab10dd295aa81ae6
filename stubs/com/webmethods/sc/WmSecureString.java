// Stand-in for the vendor's shared-components WmSecureString (no registry serves it):
// a password held as characters, given back as a String by toString.
package com.webmethods.sc;

public class WmSecureString
{
    private final char[] value;

    public WmSecureString(String value)
    {
        this.value = value.toCharArray();
    }

    public String toString()
    {
        return new String(value);
    }
}
