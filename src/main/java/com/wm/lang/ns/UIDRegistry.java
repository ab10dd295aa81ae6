package com.wm.lang.ns;

import java.util.concurrent.ConcurrentHashMap;

import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.util.QName;

/**
 * The server-wide table of universal names (uids) and the nodes that hold them.
 */
public class UIDRegistry {

    private static final ConcurrentHashMap<QName, NSName> uids = new ConcurrentHashMap<QName, NSName>();

    /**
     * The node holding the uid; null when none does.
     */
    public static NSName find(QName uid) {
        return uid == null ? null : uids.get(uid);
    }

    /**
     * Gives the uid to the node. False when there is no uid or no name; throws when another
     * node holds the uid.
     */
    public static boolean register(QName uid, NSName name) throws NSException {
        if (uid == null || name == null) {
            return false;
        }
        NSName other = uids.putIfAbsent(uid, name);
        if (other != null && other != name) {
            throw new NSException(NSExceptionBundle.class, NSExceptionBundle.UID_ALREADY_REGISTERED, "", uid.toString(), other.toString());
        }
        return true;
    }

    public static boolean unregister(QName uid) {
        return uid != null && uids.remove(uid) != null;
    }
}
