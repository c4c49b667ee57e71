package com.evtavan.commons.misc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to register application wide services. Each service can be identified by name.
 */
public final class GlobalServices {

	/**
	 * JavaBean used to register any kind of service.
	 */
	public interface Service {
		
		Object call(Map params) throws Exception;
		
	}
	
	private static final Map registry = Collections.synchronizedMap(new HashMap());
	
	/**
	 * Puts JavaBean to the registry using specified name.
	 * @param name name under which specified JavaBean is stored
	 * @param bean JavaBean to be stored
	 * @return previous value corresponding to specified name
	 */
	public static Service register(String name, Service bean){
		return (Service)registry.put(name, bean);
	}
	
	/**
	 * Removes JavaBean with specified name from the registry and returns it.
	 * @param name JavaBean name
	 * @return JavaBean or null if specified value is not present in registry
	 */
	public static Service unregister(String name){
		return (Service)registry.remove(name);
	}
		
	/**
	 * Look for JavaBean with specified name in the registry and return it.
	 * @param name JavaBean name
	 * @return JavaBean or null if specified value is not present in registry
	 */
	public static Service lookup(String name){
		return (Service)registry.get(name);
	}
	
	private GlobalServices(){}
		
}
