package com.wm.app.b2b.client.ns;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmConnection;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * Invokes server services through a Context or a WmConnection, whichever it was given. A failed
 * invoke throws NSRuntimeException.
 */
public class ContextWrapper {

    private Context context;
    private WmConnection connection;

    public ContextWrapper(WmConnection connection) {
        this.connection = connection;
    }

    public ContextWrapper(Context context) {
        this.context = context;
    }

    /**
     * Invokes through the connection from now on.
     */
    public void setContext(WmConnection connection) {
        this.connection = connection;
        this.context = null;
    }

    /**
     * Invokes the service with one input value.
     */
    public Values invoke(NSName svc, String key, Object value) {
        return invoke(svc, new Values(new Object[][] {{key, value}}));
    }

    /**
     * Invokes the service named ifc:svc, or the full name ifc when svc is null.
     */
    public Values invoke(String ifc, String svc, IData in) {
        return invoke(NSName.create(svc == null ? ifc : ifc + ":" + svc), in);
    }

    public Values invoke(NSName svc, IData in) {
        try {
            return Values.use(context != null ? context.invoke(svc, in) : connection.invoke(svc, in));
        } catch (ServiceException e) {
            throw new NSRuntimeException(e);
        }
    }
}
