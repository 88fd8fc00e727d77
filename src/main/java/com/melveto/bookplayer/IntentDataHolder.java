/*
 * Hands objects between components by key: setDataHolder stores data under a fresh random UUID
 * string, and getDataHolder returns it once and removes it, so a repeated or empty key yields
 * null.
 */
package com.melveto.bookplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IntentDataHolder {
	private static final Map<String, Object> holder =  new ConcurrentHashMap<String, Object> ();
	
	public static String setDataHolder(Object data) {
		String key = UUID.randomUUID().toString();
		holder.put(key, data);
		
		return key;
	}
	
	public static Object getDataHolder(String holderKey) {
		Object obj = null;
		if (holderKey != null && !"".equals(holderKey) ) {
			obj = holder.get(holderKey);
			holder.remove(holderKey);
		}

		return obj;
	}
}
