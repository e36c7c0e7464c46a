/*
 * Tracks a lock state per key as keychain secrets stored under the service name productName, and
 * caches each answer in a static map.
 */
package ch.miretec.ilp.base.text;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.AppContext;

public class ProductLock {	
	
	public static String productName = "Product";
	
	/**
	 * A lazily created plain HashMap without synchronization; its entries are never removed.
	 */
	private static Map<String, Boolean> lockCache;
	
	private static Logger logger = Logger.getLogger(ProductLock.class);			
			
	public static Map<String, Boolean> getLockCache() {
		if (lockCache == null) {
			lockCache = new HashMap<String, Boolean>(10);
		}
		return lockCache;
	}
	
	/**
	 * Removes the keychain entry for key and caches false, so isLocked(key) then returns false;
	 * the log line fires only when it was true before. Without async the removal stays in memory
	 * until a later saveAsync.
	 */
	public static boolean lockProduct(String key, boolean async){
		boolean ok = false;
		try {
			Keychain keychain = AppContext.getInstance().getPrimaryView();
			
			if (isLocked(key)) {
				logger.info(String.format(Locale.ENGLISH, "Locked product with id: %s", key));
			}
			
			// remove old key if exists
			keychain.removeSecret(key, productName);			
			
			if (async) {
				// store keychain async
				keychain.saveAsync();
			}
			
			getLockCache().put(key, false);
			
			ok = true;
		}
		catch (Exception e) {
			logger.error(String.format(Locale.ENGLISH, "Could not store lock of %s in keychain", key), e);
			ok = false;
		}
		return ok;
	}
		
	public static boolean isLocked(String key) {
		Boolean cachedLock = getLockCache().get(key);
		if (cachedLock != null) {
			return cachedLock;
		}
		
		boolean ok = false;
		try {
			String lockKey = AppContext.getInstance().getPrimaryView().getSecret(key, productName);
			// Only a non-empty secret counts as locked; after an exception false is returned and
			// nothing is cached.
			if (lockKey != null && lockKey.length() > 0) {
				ok = true;
			}
			else {
				ok = false;
			}
			getLockCache().put(key, ok);
		} catch (Exception e) {
			logger.error(String.format(Locale.ENGLISH, "Cannot get info about product: %s", key));
		}
		return ok;
	}		

}
