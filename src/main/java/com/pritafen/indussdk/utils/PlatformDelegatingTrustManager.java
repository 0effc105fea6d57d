/*
 * Wraps the platform's default X509 trust manager, which the constructor finds once. It uses a
 * TrustManagerFactory initialised with a null KeyStore, which makes the factory use the system's
 * default trust store.
 */
package com.pritafen.indussdk.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class delegates every check to the platform's default X509 trust manager.
 * If no such manager was found, every check fails with CertificateException.
 */
public class PlatformDelegatingTrustManager implements X509TrustManager {

	// Platform trust manager that performs the actual certificate validation
	private final X509TrustManager platformTrustManager;

	public PlatformDelegatingTrustManager()
	{
		X509TrustManager found = null;
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers())
			{
				if (manager instanceof X509TrustManager)
				{
					found = (X509TrustManager) manager;
					// The first X509 manager in the factory's order is kept and any others are
					// ignored.
					break;
				}
			}
		}
		catch (GeneralSecurityException e)
		{
			// A lookup failure is only logged. The delegate stays null, so each later check throws
			// through getPlatformTrustManager.
			e.printStackTrace();
		}
		platformTrustManager = found;
	}

	    @Override
	    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	    {
	    	getPlatformTrustManager().checkClientTrusted(chain, authType);
	    }

	    @Override
	    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException

	    {
	    	getPlatformTrustManager().checkServerTrusted(chain, authType);
	    }

		@Override
		public X509Certificate[] getAcceptedIssuers() {
		// Returns an empty array instead of asking the platform manager for its issuers.
		return new X509Certificate[0];
		}

	private X509TrustManager getPlatformTrustManager() throws CertificateException
	{
		if (platformTrustManager == null)
		{
			throw new CertificateException("No platform trust manager available");
		}
		return platformTrustManager;
	}
}
