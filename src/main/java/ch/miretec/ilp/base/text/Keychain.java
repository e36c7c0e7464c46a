/*
 * Stores secrets per user and service in a KeyStore file, with reads served first from an
 * in-memory cache. putSecret only updates the cache and queues a pending entry; saveAsync later
 * copies the pending entries into the store and writes the whole store to the file on a new
 * thread. The entries list is the lock that putSecret, removeSecret and the write thread share.
 */
package ch.miretec.ilp.base.text;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class Keychain {
	private static final Logger logger = Logger.getLogger(Keychain.class.getName());
	private KeyStore keyStore;
	private char[] password;
	private File file;
	/**
	 * Set on the first failed setEntry in saveAsync and never reset, so the delete-and-reload
	 * retry runs at most once per instance.
	 */
	private boolean reinitialized = false;
	/**
	 * Keyed by user@service; it holds unsaved secrets too, so getSecret sees them before the file
	 * does.
	 */
	private ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>();
	/**
	 * Pending secrets; iterating them must hold the list's own lock, as the write thread does.
	 */
	private List<KeyEntry> entries = Collections.synchronizedList(new ArrayList<KeyEntry>());
	
	/** A keychain without a file; the subclass loads its store, and it is never saved. */
	protected Keychain() {
	}

	public Keychain(char[] password, File file) throws IOException {
		loadFile(password, file);
	}
	
	private void loadFile(char[] password, File file) throws FileNotFoundException, IOException {
		this.file = file;
		logger.info("Init keychain, size: " + file.length());
		InputStream input = openKeyFile(file);
		loadStore(password, input);
	}

	/**
	 * A null stream, as openKeyFile gives for a new file, makes KeyStore.load create an empty
	 * store. An existing zero-length file raises EOFException, which is only logged and leaves the
	 * store unloaded; other IOExceptions, such as a wrong password, reach the caller.
	 */
	protected void loadStore(char[] password, InputStream input) throws IOException {
		this.password = password;
		try {
			keyStore = KeyStore.getInstance(ProgramInfo.isOtherPlatform() ? KeyStore.getDefaultType() : "JCEKS");
			keyStore.load(input, password);
		} catch (KeyStoreException e) {
			logger.error("Cannot create KeyStore", e);
		} catch (CertificateException e) {
			logger.error("Cannot load KeyStore", e);
		} catch (NoSuchAlgorithmException e) {
			logger.error("Cannot load KeyStore", e);
		} catch (EOFException e) {
			logger.warn("Empty KeyStore");
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					logger.warn("Could not close input stream of keychain. ", e);
				}
			}
		}
	}

	/**
	 * Deleting first makes openKeyFile recreate an empty file and return null, so the store
	 * reloads empty and all saved secrets are dropped.
	 */
	private void reinitialize() throws FileNotFoundException, IOException {
		logger.info("Reinitializing keystore: " + file);
		file.delete();
		loadFile(password, file);
	}
		
	private FileInputStream openKeyFile(File file) throws IOException, FileNotFoundException {
		FileInputStream input = null;
		if (!file.exists()) {
			// create a new chain store if not available
			logger.info("Creating new keychain");
			file.getParentFile().mkdirs();
			file.createNewFile();
		} else {
			input = new FileInputStream(file);
		}
		return input;
	}

	/**
	 * Checks the cache, then the in-memory store, and never rereads the file; one password guards
	 * both the store and each entry. Key bytes become text with the default charset, matching how
	 * saveAsync encodes them. Missing entries or store errors give null.
	 */
	public String getSecret(String user, String service) {
		try {
			String key = entryKey(user, service);
			String secretString = cache.get(key);
			if (secretString != null) {
				return secretString;
			}
			KeyStore.ProtectionParameter pt = new KeyStore.PasswordProtection(password);
			KeyStore.SecretKeyEntry e = (KeyStore.SecretKeyEntry) keyStore.getEntry(key, pt);
			if (e != null) {
				secretString = new String(e.getSecretKey().getEncoded());
				if (key != null) {
					cache.put(key, secretString);
				}
			}
			return secretString;
		} catch (KeyStoreException e) {
			logger.warn("Cannot read entry in KeyStore at " + file + ": " + e.getMessage());
		} catch (UnrecoverableEntryException e) {
			logger.warn("Cannot recover entry in KeyStore: " + e.getLocalizedMessage());
		} catch (NoSuchAlgorithmException e) {
			logger.warn("Cannot decrypt KeyStore: " + e.getMessage());
		}
		return null;
	}

	/**
	 * The array is kept by reference until saveAsync, so changing it in between changes what is
	 * stored. Queuing the same pair twice writes both in order, so the later one wins. Without the
	 * length check, SecretKeySpec would throw on the empty key in saveAsync.
	 */
	public void putSecret(final String user, final String service, char[] secret) {
		if (secret.length == 0) {
			logger.warn("Empty key to add for user: " + user + ". Ignoring.");
			return;
		}
		synchronized (entries) {
			String key = entryKey(user, service);
			cache.put(key, String.valueOf(secret));
			entries.add(new KeyEntry(service, user, secret));
		}
	}	
	
	/**
	 * Removes the secret from the cache, from every matching pending entry and from the
	 * in-memory store. The file changes only on a later saveAsync.
	 */
	public void removeSecret(final String user, final String service) {
		String key = entryKey(user, service);
		synchronized (entries) {
			cache.remove(key);
			// A probe with a null secret matches every pending entry for this pair.
			entries.removeAll(Collections.singleton(new KeyEntry(service, user, null)));
			try {	
				if (keyStore.isKeyEntry(key)) {
					keyStore.deleteEntry(key);
				}
			} catch (KeyStoreException e) {
				logger.warn("Cannot remove entry (User: " + user + ", service: " + service +")  in KeyStore", e);
			}
		}
	}	
	
	/**
	 * For user admin and service Product this gives admin@Product, used both as the cache key and
	 * as the KeyStore alias.
	 */
	protected String entryKey(String user, String service) {
		String key = user + "@" + service;
		return key;
	}
	
	/**
	 * Equality and hash use the owning Keychain, service and user, but not the secret.
	 */
	private class KeyEntry {
		public KeyEntry(String service, String user, char[] secret) {
			this.service = service;
			this.user = user;
			this.secret = secret;
		}
		public String service;
		public String user;
		public char[] secret;
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((service == null) ? 0 : service.hashCode());
			result = prime * result + ((user == null) ? 0 : user.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			KeyEntry other = (KeyEntry) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (service == null) {
				if (other.service != null)
					return false;
			} else if (!service.equals(other.service))
				return false;
			if (user == null) {
				if (other.user != null)
					return false;
			} else if (!user.equals(other.user))
				return false;
			return true;
		}

		private Keychain getOuterType() {
			return Keychain.this;
		}
		
		
	}
	
	/**
	 * KeyStore.store throws KeyStoreException for a store that was never loaded; the store is then
	 * rebuilt empty and nothing reaches output in this call.
	 */
	private void writeStore(OutputStream output) throws IOException {
		try {
			keyStore.store(output, password);
		} catch (KeyStoreException e) {
			logger.warn("Cannot store KeyStore: " + e);
			reinitialize();
		} catch (CertificateException e) {
			logger.warn("Error in certificate to write KeyStore: " + e);
		} catch (NoSuchAlgorithmException e) {
			logger.warn("Cannot encrypt KeyStore: " + e);
		}
	}
	
	/**
	 * Throws at once when no file is set, as after the protected constructor. The caller gets no
	 * signal when writing ends, and putSecret and removeSecret block while the thread holds the
	 * entries lock.
	 */
	public void saveAsync() throws IOException {
		if (file == null) {
			throw new IOException("No file defined");
		}
		// writer into store file asynchron
		Thread writeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (entries) {
					logger.debug("Start storing " + entries.size() + " entries into keystore");
					Iterator<KeyEntry> iterator = entries.iterator();
					OutputStream output = null;
					List<KeyEntry> removeList = new ArrayList<Keychain.KeyEntry>();
					while (iterator.hasNext()) {
						KeyEntry entry = iterator.next();
						char[] secret = entry.secret;
						String user = entry.user;
						String service = entry.service;
						String pKey = entryKey(user, service);
						try {
							String secretString = new String(secret);
							SecretKeySpec secretKeySpec = new SecretKeySpec(secretString.getBytes(), "AES");
							KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(secretKeySpec);
							// Stored as an AES SecretKeySpec of the secret's default-charset
							// bytes, under user@service with the store password.
							keyStore.setEntry(pKey, skEntry, new KeyStore.PasswordProtection(password));
						} catch (KeyStoreException e) {
							logger.warn("Cannot create entry (User: " + user + ", service: " + service + ") in KeyStore: " + e);
							// reinit if not yet done
							try {
							// The single retry puts this entry into the freshly emptied store;
							// later failures are only logged.
							if (!reinitialized) {
								reinitialized = true;
								reinitialize();
								String secretString = new String(secret);
								SecretKeySpec secretKeySpec = new SecretKeySpec(secretString.getBytes(), "AES");
								KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(secretKeySpec);
								keyStore.setEntry(pKey, skEntry, new KeyStore.PasswordProtection(password));
							}
							} catch (Exception ex) {
								logger.error("Could not reinit keystore", ex);
							}
						} finally {
							// removed entry after store
							removeList.add(entry);
						}
					}
					// Entries leave the queue whether setEntry succeeded or not, so a failed one
					// survives only in the cache.
					entries.removeAll(removeList);
					try {
						// The file is truncated and rewritten with the whole store, not only with
						// the new entries.
						output = new FileOutputStream(file);
						writeStore(output);
						output.close();
						logger.debug("Keychain stored");
					} catch (Exception e) {
						logger.error("Could not store keystore, reason: " + e);
					}
				} // END synchronized(entries)
			}
		});
		writeThread.start();
	}
}
