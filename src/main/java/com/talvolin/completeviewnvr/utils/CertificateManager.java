/*
 * Loads and saves one PKCS12 trust store kept as trusted.p12 in a settable directory, through a
 * single lazily created instance. A successful save also publishes the store to
 * CVServer.trustedCertificateStore, which the HTTPS clients in this package read, so setStorePath
 * should be called before load or save.
 */
package com.talvolin.completeviewnvr.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

public class CertificateManager {
	/*** MEMBER FIELDS ***/
	private static CertificateManager m_instance;	// Singleton instance
	
	private File m_storePath = new File("");
	
	
	/*** CONSTRUCTORS ***/
	private CertificateManager() { }
	
	
	/*** PUBLIC METHODS ***/
	public static CertificateManager getInstance() {
		if(m_instance == null) {
			m_instance = new CertificateManager();
		}
		
		return m_instance;
	}
	public void setStorePath(File storePath) {
		m_storePath = storePath;
	}
	public KeyStore loadTrustedCertificateStore() {
		KeyStore store = null;
		
		try {
			// Requests the store from the BC provider by name; if that fails, store stays null and
			// null is returned.
			store = KeyStore.getInstance("PKCS12", "BC");
		}
		catch(Exception e) {
		}
		
		if(store != null) {
			// Check for a trusted store
			File storeFile = new File(m_storePath, "trusted.p12");
			if(!storeFile.exists()) {
				try {
					// With no file yet, an empty store is created and written out, and it is
					// returned even if the save fails.
					store.load(null, null);
				}
				catch(Exception e) {
					return null;
				}
				
				// Save and return the newly created store
				saveTrustedCertificateStore(store);
			}
			else {
				try (FileInputStream fis = new FileInputStream(storeFile)) {
					// Load in the keystore
					store.load(fis, new char[0]);
				}
				catch(Exception e) {
					// An unreadable file returns null rather than an empty store.
					store = null;
				}
			}
		}
		
		return store;
	}
	public boolean saveTrustedCertificateStore(KeyStore store) {
		try {
			// Store the store :)
			m_storePath.mkdirs();
			File certFile = new File(m_storePath, "trusted.p12");
			try (FileOutputStream fos = new FileOutputStream(certFile)) {
				// Uses the same password array as load, so a file written here reads back there.
				store.store(fos, new char[0]);
			}
		}
		catch(Exception e) { 
			return false;
		}

		// Set and return the success flag
		CVServer.trustedCertificateStore = store;
		return true;
	}
}
