package com.calnelio.tee.agentlibrary.pinning;

import android.util.Log;

import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.util.HexStringHelper;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class is a TrustManager delegator implementing custom validation to the
 * server certificate.
 * <p>
 * The current implementation just pins the server certificate public key.
 */
final class PinningTrustManager implements X509TrustManager {

	private static final String TAG = PinningTrustManager.class.getName();

	// The delegate trust manager
	private X509TrustManager delegate;

	/**
	 * Creates a new {@link PinningTrustManager} instance.
	 *
	 * @param ks
	 *            the keystore to initialize the delegate with
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	PinningTrustManager(final KeyStore ks) throws KeyStoreException,
			NoSuchAlgorithmException {

		// The platform's default algorithm is used, so the delegate does the standard chain
		// validation against the given keystore.
		TrustManagerFactory factory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());

		factory.init(ks);
		TrustManager[] managers = factory.getTrustManagers();

		// If the factory returns no managers, delegate stays null and checkServerTrusted then
		// relies on the pin check alone.
		if (managers == null || managers.length == 0) {
			if (LogConfig.logEnabled)
				Log.d(TAG, "No trust manager found");
			return;
		}

		// Only the first manager is used, and the cast assumes it is an X509TrustManager.
		delegate = (X509TrustManager) managers[0];
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.
	 * X509Certificate[], java.lang.String)
	 */
	@Override
	public void checkClientTrusted(final X509Certificate[] chain,
			final String authType) {

		// Client certificates are not checked.
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert
	 * .X509Certificate[], java.lang.String)
	 */
	@Override
	public void checkServerTrusted(final X509Certificate[] chain,
			final String authType) throws CertificateException {

		// Null and empty chains are rejected before any other check, so checkPins always gets at
		// least one certificate.
		if (chain == null) {
			throw new CertificateException(
					"checkServerTrusted: X509Certificate array is null");
		} else if (chain.length <= 0) {
			throw new CertificateException(
					"checkServerTrusted: X509Certificate is empty");
		}

		if (delegate != null) {
			try {

				delegate.checkServerTrusted(chain, authType);
				if (LogConfig.logEnabled)
					Log.d(TAG, "checkServerTrusted: OK");
			} catch (CertificateException e) {
				if (LogConfig.logEnabled)
					Log.d(TAG, "checkServerTrusted: Failed: " + e);
				// The delegate's exception becomes the cause of a new CertificateException.
				throw new CertificateException(e);

			}
		}

		// The pin check runs after chain validation, and both must pass for the handshake to go
		// on.
		checkPins(chain);
	}

	/**
	 * Iterates over the given chain certificates and checks for public key
	 * pinning. If none of certificate validate the method throws a
	 * {@link CertificateException}.
	 *
	 * @param chain
	 *            the certificate chain
	 * @throws CertificateException
	 *             in case of none of certificates match the public key pin or
	 *             the certificate has expired
	 */
	private void checkPins(final X509Certificate[] chain)
			throws CertificateException {

		// The first certificate in chain order whose key matches decides the result. Only that
		// certificate's dates are checked, and an expired or not-yet-valid match throws rather
		// than falling through to later entries.
		for (X509Certificate certificate : chain) {
			if (matchesPin(certificate)) {
				certificate.checkValidity();
				if (LogConfig.logEnabled)
					Log.d(TAG, "Public key pinning PASSED");
				return;
			}
		}

		if (LogConfig.logEnabled)
			Log.e(TAG, "Public key pinning FAILED. No matching public key in chain.");

		throw new CertificateException("No matching public key in chain.");
	}

	/**
	 * Verifies if a received certificate matches one of the valid public key
	 * pins.
	 *
	 * @param serverCert
	 *            the received certificate
	 * @return {@code true} if the certificate match, {@code false} otherwise
	 */
	private boolean matchesPin(final X509Certificate serverCert)
			throws CertificateException {

		try {
			// Encode server certificate public key
			byte[] serverEncodedPublicKey = serverCert.getPublicKey()
					.getEncoded();

			// Digest the public key

			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Only the encoded public key is hashed, not the whole certificate, so a reissued
			// certificate with the same key still matches.
			byte[] publicKeyHash = digest.digest(serverEncodedPublicKey);

			// The pin on the server certificate
			if (LogConfig.logEnabled)
				Log.d(TAG, "Public key hash to pin: "
					+ HexStringHelper.convertBytesToHex(publicKeyHash));

			// Check if any of the valid pins matches the public key hash
			for (String pin : StringTable.strings) {
				// Each pin is decoded from hex on every comparison. A decoded pin whose length
				// differs from the digest never matches.
				byte[] pinnedPublicKeyHash = HexStringHelper.hexaToBytes(pin);
				if (LogConfig.logEnabled)
					Log.d(TAG, "Valid Public Key Pin: " + pin);

				if (Arrays.equals(pinnedPublicKeyHash, publicKeyHash)) {
					if (LogConfig.logEnabled)
						Log.i(TAG, "Matched Valid Pin!");

					return true;
				}
			}
			return false;

		} catch (NoSuchAlgorithmException e) {
			// A missing digest algorithm is reported as a certificate failure, so the handshake
			// fails instead of passing.
			throw new CertificateException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {

		return new X509Certificate[] {};
	}

}
