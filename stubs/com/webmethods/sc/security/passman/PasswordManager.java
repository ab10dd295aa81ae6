// Stand-in for the vendor's shared-components PasswordManager (no registry serves it):
// the password kept for a handle is the setting (system property) named by the handle.
package com.webmethods.sc.security.passman;

import com.webmethods.sc.WmSecureString;

public class PasswordManager
{
    /**
     * The password kept for the handle, or null when there is none.
     */
    public WmSecureString retrievePassword(String handle)
    {
        String password = System.getProperty(handle);
        return password == null ? null : new WmSecureString(password);
    }
}
