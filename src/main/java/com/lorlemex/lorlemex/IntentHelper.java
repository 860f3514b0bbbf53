package com.lorlemex.lorlemex;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects that can't go in an Intent to the next activity, by key. Each is taken once.
 */
public class IntentHelper {

	private static final Map<String, Object> objetos = new HashMap<String, Object>();

	public static synchronized void addObjectForKey(Object object, String key) {
		objetos.put(key, object);
	}

	public static synchronized Object getObjectForKey(String key) {
		return objetos.remove(key);
	}
}
