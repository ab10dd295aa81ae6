/*
 * Keeps server settings in a String-to-String map guarded by a read/write lock, and lets callers
 * subscribe to changes of keys that match a regular expression. setProperty changes the map under
 * the write lock. Still holding it, setProperty matches the key against each registered pattern
 * and queues one change event per matching pattern, carrying a copy of that pattern's handles. A
 * daemon manager thread started by the constructor takes events from the bounded queue and starts
 * one daemon thread per handle, which calls onAdd, onDelete or onChange. Lookups, size checks and
 * the key/value enumerations take the read lock; loading and storing take the write lock.
 */
package com.wm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 * RWLock enabled Properties
 */
public class ServerProperties extends Properties {

	/**
	 * Backing map for all entries; every map method overridden here reads or writes this map
	 * rather than the inherited table.
	 */
	private Map<Object, Object> svrProps = new HashMap<Object, Object>();

	/*
	 * Concurrent properties locking
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Readers share rdrLock while wrtLock is exclusive; both come from one reentrant lock, so a
	 * thread holding the write lock can also take the read lock.
	 */
	private final Lock rdrLock = lock.readLock();
	private final Lock wrtLock = lock.writeLock();


	/*
	 * Write Locking
	 */
	@Override
	public Object setProperty(String key, String value) {
		
		try {
			wrtLock.lock();		
			// A null value removes the key, so store and list never meet a null value.
			Object old = value == null ? svrProps.remove(key) : svrProps.put(key, value);
			// Called while the write lock is held, so events enter the queue in the same order the
			// changes were made.
			checkForCallback(key, (String)old, value);
			return old;
		}
		finally{
			wrtLock.unlock();
		}
	}	
	
    @Override 
    public void load(Reader reader) throws IOException { 
		try {
			wrtLock.lock();		
			// The write lock is reentrant, so any call super.load makes into the overridden put on
			// this thread proceeds instead of blocking on itself.
			super.load(reader);
		}
		finally{
			wrtLock.unlock();
		}
    }

    @Override 
    public void load(InputStream inStream) throws IOException { 
		try {
			wrtLock.lock();		
			super.load(inStream);
		}
		finally{
			wrtLock.unlock();
		}
    } 

    @Override 
    public void save(OutputStream out, String comments) {		
		try {
			wrtLock.lock();		
			// Output methods take the exclusive write lock, so no reader or writer runs while
			// entries are written out.
			super.save(out, comments);
		}
		finally{
			wrtLock.unlock();
		}
    }

    @Override 
    public void store(Writer writer, String comments) throws IOException {
		try {
			wrtLock.lock();		
			super.store(writer, comments);
		}
		finally{
			wrtLock.unlock();
		}
    }

    @Override 
    public void store(OutputStream out, String comments) throws IOException {
		try {
			wrtLock.lock();		
			super.store(out, comments);
		}
		finally{
			wrtLock.unlock();
		}
    }

    @Override 
    public void loadFromXML(InputStream in) throws IOException, InvalidPropertiesFormatException {
		try {
			wrtLock.lock();		
			super.loadFromXML(in);
		}
		finally{
			wrtLock.unlock();
		}
    }

    @Override 
    public void storeToXML(OutputStream os, String comment) throws IOException {
		try {
			wrtLock.lock();		
			super.storeToXML(os, comment);
		}
		finally{
			wrtLock.unlock();
		}
    }

    @Override
    public void storeToXML(OutputStream os, String comment, String encoding)
            throws IOException {
		try {
			wrtLock.lock();		
			super.storeToXML(os, comment, encoding);
		}
		finally{
			wrtLock.unlock();
		}
    }

	/*
	 * Read Locking
	 */
    @Override
    public String getProperty(String key) {
		try {
			rdrLock.lock();		
			// Null means the key is absent, since setProperty never stores a null value.
			Object o = svrProps.get(key);
			return (String)o;
		}
		finally{
			rdrLock.unlock();
		}
    }

    @Override
    public String getProperty(String key, String defaultValue) {
    	// The default is returned only when the key is absent and is never stored in the map.
    	String o = getProperty(key);
    	if (o == null){
    		o = defaultValue;
    	}
    	return o;
    }

    @Override 
    public void list(PrintStream out) {
		try {
			rdrLock.lock();		
			super.list(out); 
		}
		finally{
			rdrLock.unlock();
		}
    }
	
	@Override
	public void list(PrintWriter out) {
		try {
			rdrLock.lock();		
			super.list(out); 
		}
		finally{
			rdrLock.unlock();
		}
	}

	/**
	 * Selector passed to Enumerator: KEYS makes it snapshot the keys, VALUES the values.
	 */
	private static final int KEYS = 0;
	private static final int VALUES = 1;
	/*
	 * Callback Mechanism
	 */
	private Map<String, ArrayList<ServerPropertyCallbackHandle>> callbacks = new HashMap<String, ArrayList<ServerPropertyCallbackHandle>>();
	/**
	 * Bounded hand-off between setProperty callers, which produce events, and the single manager
	 * thread, which consumes them.
	 */
	private BlockingQueue<ServerPropertyChange> queue = new ArrayBlockingQueue<ServerPropertyChange>(100000);
	private ServerPropertyChangeManager mgr = new ServerPropertyChangeManager();

	/**
	 * Starts the manager thread at construction, so each instance owns one daemon dispatch thread
	 * for its lifetime.
	 */
	public ServerProperties() {
		mgr.start();
	}
	
	public ServerProperties(Properties defaults) {
		
		this();
		
		// propertyNames also covers the given object's own defaults chain; entries are copied into
		// this map, so later changes to defaults are not seen, and no callbacks run because none
		// can be registered yet.
		Enumeration keys = defaults.propertyNames();
		while (keys.hasMoreElements()){
			String key = (String) keys.nextElement();
			String value = defaults.getProperty(key);
			
			svrProps.put(key, value);			
		}
	}

	/**
	 * Each call creates a new handle appended to the pattern's list, so registering the same
	 * callback twice makes it run twice per matching change. Equal pattern strings share one list.
	 */
	public ServerPropertyCallbackHandle registerCallBack(String pattern, ServerPropertyChangeEvent callback){
		ServerPropertyCallbackHandle handle = null;
		// Synchronizing on callbacks, the monitor checkForCallback holds while matching, makes a
		// registration wait for any match in progress; it applies from the next setProperty.
		synchronized(callbacks){
			ArrayList<ServerPropertyCallbackHandle> cbs = callbacks.get(pattern);
			if (cbs == null){
				cbs = new ArrayList<ServerPropertyCallbackHandle> ();
			}
			
			handle = new ServerPropertyCallbackHandle(pattern, callback);
			cbs.add(handle);
			callbacks.put(pattern, cbs);
		}
		return handle;
	}
	
	public void unregisterCallBack(ServerPropertyCallbackHandle handle){
		synchronized(callbacks){
			// Looks up the list by the handle's pattern and removes the first equal entry; a list
			// left empty has its pattern removed, so later changes skip it.
			ArrayList<ServerPropertyCallbackHandle> cbs = callbacks.get(handle.getPattern());
			if (cbs != null){
				int idx = cbs.indexOf(handle);
				if (idx > -1){
					cbs.remove(idx);
				}
				if (cbs.size() == 0){
					callbacks.remove(handle.getPattern());
				}
			}
			else {
				callbacks.remove(handle.getPattern());
			}
		}
	}

	/**
	 * Action is "add" when there was no old value, "delete" when the new value is null, otherwise
	 * "change", even when old and new are equal strings. Example: "debug" to "trace" is change,
	 * "trace" to null is delete, absent to "Info" is add.
	 */
	private void checkForCallback(String key, String old, String value) {
		
		synchronized(callbacks){
			Set<String> keys = callbacks.keySet();
			String action = "change";
		
			for (String pattern : keys) {
				// String.matches needs the whole key to match: "watt.*" matches
				// "watt.debug.level", and an exact key used as a pattern matches itself because
				// "." matches any character, including a literal dot.
				if (key.matches(pattern)) {
					ArrayList<ServerPropertyCallbackHandle> cbs = callbacks.get(pattern);
					if (cbs.size() > 0) {
						if (old == null) {
							action = "add";
						}
						else if (value == null) {
							action = "delete";
						}
					
						// A copy of the handle list is passed, so the manager thread calls the handles
						// registered at the time of the change.
						ServerPropertyChange event = new ServerPropertyChange(action, key, old, value,
								new ArrayList<ServerPropertyCallbackHandle>(cbs));
					
						// put blocks once 100000 events are pending, and it waits while the caller
						// still holds the write lock and the callbacks map. An interrupt does not drop
						// the event: put is tried again and the interrupt status is restored after it.
						boolean interrupted = false;
						for (;;) {
							try {
								queue.put(event);
								break;
							}
							catch (InterruptedException ee) {
								interrupted = true;
							}
						}
						if (interrupted) {
							Thread.currentThread().interrupt();
						}
					
						// Every matching pattern that has handles gets the event, so a key matching
						// both "watt.*" and its own exact name notifies both lists.
					}
				}
			}
		}
		
		return;
	}

	/**
	 * Value object carrying one change from setProperty to the manager thread, plus the list of
	 * handles to notify.
	 */
	class ServerPropertyChange {
		private String action;	//	add || change || delete
		private String key;
		private String oldValue;
		private String newValue;
		private ArrayList<ServerPropertyCallbackHandle> cbs;

		public ServerPropertyChange(){}

		public ServerPropertyChange(String action, String key, String oldValue, String newValue,
				ArrayList<ServerPropertyCallbackHandle> cbs){
			this.action = action;
			this.key = key;
			this.oldValue = oldValue;
			this.newValue = newValue;
			this.cbs = cbs;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getOldValue() {
			return oldValue;
		}

		public void setOldValue(String oldValue) {
			this.oldValue = oldValue;
		}

		public String getNewValue() {
			return newValue;
		}

		public void setNewValue(String newValue) {
			this.newValue = newValue;
		}

		public ArrayList<ServerPropertyCallbackHandle> getCbs() {
			return cbs;
		}

		public void setCbs(ArrayList<ServerPropertyCallbackHandle> cbs) {
			this.cbs = cbs;
		}
	}

	/**
	 * One-shot thread that delivers one event to one callback; as a daemon it does not keep the
	 * JVM alive.
	 */
	class ServerPropertyChangeCallback extends Thread {

		private ServerPropertyChange event;
		private ServerPropertyChangeEvent callback;

		public ServerPropertyChangeCallback(ServerPropertyChange event, ServerPropertyChangeEvent callback){
			this.event = event;
			this.callback = callback;
			setDaemon(true);
		}

		/**
		 * For add the old value is null and for delete the new value is null, so each method gets
		 * only the values that exist; any other action string delivers nothing.
		 */
		public void run(){
			
			if (event.getAction().equals("add")){
				callback.onAdd(event.getKey(), event.getNewValue());
			}
			else if (event.getAction().equals("delete")){
				callback.onDelete(event.getKey(), event.getOldValue());
			}					
			else if (event.getAction().equals("change")){
				callback.onChange(event.getKey(), event.getOldValue(), event.getNewValue());
			}					
		}
	}

	class ServerPropertyChangeManager extends Thread {

		public ServerPropertyChangeManager(){
			// Daemon, so this consumer ends with the JVM rather than keeping it running.
			setDaemon(true);
		}

		public void run(){

			// Any Throwable, including an interrupt during take, is discarded and the loop takes
			// the next event, so this thread runs until the JVM exits.
			for(;;) {
				try {
					// take blocks until setProperty queues an event.
					ServerPropertyChange change = queue.take();
					ArrayList<ServerPropertyCallbackHandle> cbs = change.getCbs();
					if (cbs != null){	//	should never be null.
						for (int i = 0; i < cbs.size(); i++){
							ServerPropertyCallbackHandle handle = cbs.get(i);
							// A new thread per handle per event means callbacks for one change,
							// and for successive changes, can run concurrently and finish in any
							// order.
							ServerPropertyChangeCallback cb = new ServerPropertyChangeCallback(change, handle.getCallback());
							cb.start();
						}
					}
				}
				catch (Throwable gt){

				}
			}
		}
	}

    // -------------------------------------------------------------------

    /*
	 * Map methods delegating to the backing map
	 */

	public int size() {
		// Counts entries in the backing map under the read lock.
		try {
			rdrLock.lock();
			return svrProps.size();
		}
		finally{
			rdrLock.unlock();
		}
	}

	public boolean isEmpty() {
		try {
			rdrLock.lock();
			return svrProps.isEmpty();
		}
		finally{
			rdrLock.unlock();
		}
	}

	/**
	 * Returns a snapshot taken under the read lock, so the enumeration does not reflect later
	 * changes and can be walked while others write.
	 */
	public Enumeration<Object> keys() {
		return (new Enumerator<Object>(KEYS));
	}

	public Enumeration<Object> elements() {
		return (new Enumerator<Object>(VALUES));
	}

	/**
	 * Like Hashtable's contains, this tests values, not keys.
	 */
	public boolean contains(Object value) {
		try {
			rdrLock.lock();
			return svrProps.containsValue(value);
		}
		finally{
			rdrLock.unlock();
		}
	}

	public boolean containsValue(Object value) {
		try {
			rdrLock.lock();
			return svrProps.containsValue(value);
		}
		finally{
			rdrLock.unlock();
		}
	}

	public boolean containsKey(Object key) {
		try {
			rdrLock.lock();
			return svrProps.containsKey(key);
		}
		finally{
			rdrLock.unlock();
		}
	}

	public Object get(Object key) {
		try {
			rdrLock.lock();
			return svrProps.get(key);
		}
		finally{
			rdrLock.unlock();
		}
	}

	/**
	 * Takes the write lock but runs no callback check; only setProperty notifies listeners. A key
	 * or value that is not a String fails with ClassCastException.
	 */
	public Object put(Object key, Object value) {
		try {
			wrtLock.lock();
			return svrProps.put((String)key, (String)value);
		}
		finally{
			wrtLock.unlock();
		}
	}

	/**
	 * Removes without a callback check, so listeners are not told; setProperty(key, null) is the
	 * path that reports a delete.
	 */
	public Object remove(Object key) {
		try {
			wrtLock.lock();
			return svrProps.remove(key);
		}
		finally{
			wrtLock.unlock();
		}
	}

	/**
	 * Copies entries without String casts or callback checks.
	 */
	public void putAll(Map<? extends Object, ? extends Object> t) {
		try {
			wrtLock.lock();
			svrProps.putAll(t);
		}
		finally{
			wrtLock.unlock();
		}
	}

	/**
	 * Returns the backing map's live view; changes to the map show through it, and removals
	 * through it change the map.
	 */
	public Set<Object> keySet() {
		return svrProps.keySet();
	}

	public Set<Map.Entry<Object, Object>> entrySet() {
		return svrProps.entrySet();
	}

	public Collection<Object> values(){
		return svrProps.values();
	}

    /**
     * A {@link Map} Enumerator helper
     */
    private class Enumerator <T> implements Enumeration<T>{

    	/**
    	 * Snapshot filled once in the constructor; index is the next position to return.
    	 */
    	private ArrayList<Object> list = new ArrayList<Object>();
    	private int index = 0;

    	@SuppressWarnings({ "unchecked", "rawtypes" })
		Enumerator (int type){

    		// keySet and values return live views; copying them with toArray while the read lock
    		// is held gives a consistent snapshot.
    		try {
    			rdrLock.lock();
    			if (type == KEYS){
    				Set<Object> keys = ServerProperties.this.keySet();
    				for (Object o : keys.toArray()){
    					list.add(o);
    				}
    			}
    			else {
    				Collection<Object> values = ServerProperties.this.values();
    				for (Object o : values.toArray()){
    					list.add(o);
    				}
    			}
    		}
    		finally{
    			rdrLock.unlock();
    		}
    	}

    	public boolean hasMoreElements() {
    		// True while index has not reached the snapshot's size; calling nextElement past the
    		// end throws IndexOutOfBoundsException from ArrayList.get.
    		return (list.size() - index > 0);
    	}

    	@SuppressWarnings("unchecked")
		public T nextElement() {
    		return (T) list.get(index++);
    	}
    }


    /**
     * Loads a config file, prints it, then registers and removes callbacks around a series of
     * changes. Callback output comes from daemon threads, so it can interleave with main's lines
     * in any order, and lines still pending when main returns may not print.
     */
    public static void main(String[] argv){

    	try {
        	Properties props = new ServerProperties();

        	// Uses the first argument as the file path when one is given.
        	File cnf = new File(argv.length > 0 ? argv[0] : "/Dev/esb/trunk/server/product/config/server.cnf");
        	FileInputStream in = new FileInputStream(cnf);
        	props.load(in);

        	Enumeration keys = props.keys();

        	while(keys.hasMoreElements()) {

        		String key = (String) keys.nextElement();
        		String value = props.getProperty(key);

        		System.out.println(key + "=" + value);
        	}

        	String debugkey = "watt.debug.level";
        	String debug = props.getProperty(debugkey);
        	System.out.println("watt.debug.level=" + debug);
        	// No callback is registered yet, so this change queues no event.
        	String oldDebug = (String) props.setProperty(debugkey, "debug");
        	debug = props.getProperty(debugkey);
        	System.out.println(debugkey + "=" + debug);

        	ServerPropertyChangeEvent callback1 = new ServerPropertyChangeEvent(){
        		public void onAdd(String key, String value) {
       				System.out.println("CB1: onAdd: key=" + key + ", value=" + value);
       			}

        		public void onDelete(String key, String oldValue) {
       				System.out.println("CB1: onDelete: key=" + key + ", old value=" + oldValue);
				}

				public void onChange(String key, String oldvalue, String newvalue){
       				System.out.println("CB1: onChange: key=" + key + ", old value=" + oldvalue + ", new value=" + newvalue);
				}
			};

        	ServerPropertyChangeEvent callback2 = new ServerPropertyChangeEvent(){
       			public void onAdd(String key, String value) {
       				System.out.println("CB2: onAdd: key=" + key + ", value=" + value);
       			}

        		public void onDelete(String key, String oldValue) {
       				System.out.println("CB2: onDelete: key=" + key + ", old value=" + oldValue);
				}

				public void onChange(String key, String oldvalue, String newvalue){
       				System.out.println("CB2: onChange: key=" + key + ", old value=" + oldvalue + ", new value=" + newvalue);
				}
        	};

        	ServerPropertyChangeEvent callback3 = new ServerPropertyChangeEvent(){
       			public void onAdd(String key, String value) {
       				System.out.println("CB3: onAdd: key=" + key + ", value=" + value);
       			}

        		public void onDelete(String key, String oldValue) {
       				System.out.println("CB3: onDelete: key=" + key + ", old value=" + oldValue);
				}

				public void onChange(String key, String oldvalue, String newvalue){
       				System.out.println("CB3: onChange: key=" + key + ", old value=" + oldvalue + ", new value=" + newvalue);
				}
        	};

        	ServerPropertyCallbackHandle handle1 = ((ServerProperties)props).registerCallBack(debugkey, callback1);

        	// With only handle1 registered on the exact key, CB1 sees a change from "debug" to
        	// "trace", then a delete of "trace", then an add of "Info".
        	props.setProperty(debugkey, "trace");
        	props.setProperty(debugkey, null);
        	props.setProperty(debugkey, "Info");
        	
        	ServerPropertyCallbackHandle handle2 =  ((ServerProperties)props).registerCallBack("watt.*", callback2);

        	// Only CB2 fires; whether it reports add or change depends on whether the loaded file
        	// already had the key.
        	props.setProperty("watt.server.thread.aging.limit", "6666");
        	props.setProperty("watt.server.thread.usage.limit", "123456");

        	ServerPropertyCallbackHandle handle3 = ((ServerProperties)props).registerCallBack("watt.*", callback3);

        	// CB2 and CB3 share the "watt.*" list, so each change reaches both.
        	props.setProperty("watt.server.thread.aging.limit", "7777");
        	props.setProperty("watt.server.thread.usage.limit", "987654");

        	((ServerProperties)props).unregisterCallBack(handle2);

        	// With handle2 removed, only CB3 is left in the "watt.*" list.
        	props.setProperty("watt.server.thread.aging.limit", "8888");
        	props.setProperty("watt.server.thread.usage.limit", "555555");

        	((ServerProperties)props).unregisterCallBack(handle3);

        	// Removing handle3 emptied and dropped "watt.*", so the debug change reaches only CB1
        	// and the aging-limit change reaches no one.
        	props.setProperty(debugkey, "trace");
        	props.setProperty("watt.server.thread.aging.limit", "60");

        	((ServerProperties)props).unregisterCallBack(handle1);

        	// No patterns remain, so these changes queue nothing.
        	props.setProperty(debugkey, "trace");
        	props.setProperty("watt.server.thread.aging.limit", "60");

        	keys = props.keys();

        	while(keys.hasMoreElements()) {

        		String key = (String) keys.nextElement();
        		String value = props.getProperty(key);

        		System.out.println(key + "=" + value);
        	}

        	Collection values = props.values();
        	// values() is the live view; toArray copies it before printing.
        	for (Object v : values.toArray()){
           		System.out.println("value=" + v);
        	}
		} catch (Exception e) {
			// Any failure, such as a missing file, prints only its message.
			System.out.println("Exception: " + e.getMessage());
		}
    }
}
