// Stand-in for the maker's client Context (com.wm.app.b2b.client.Context), a session with an
// integration server. No server can be reached here: it invokes services on a WmConnection
// stand-in, which answers the namespace services from what it keeps in memory.
package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmConnection;
import com.wm.lang.ns.NSName;

/**
 * A session with a server: the one of the connection given.
 */
public class Context {

    private final WmConnection connection;

    public Context(WmConnection connection) {
        this.connection = connection;
    }

    public IData invoke(NSName service, IData input) throws ServiceException {
        return connection.invoke(service, input);
    }
}
