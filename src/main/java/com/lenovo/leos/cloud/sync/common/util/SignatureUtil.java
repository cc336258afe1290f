/*
 * Builds a comparable string key from an app's signing certificates, for either an installed
 * package or an archive file. Signatures come from the PackageManager and each is parsed as an
 * X.509 certificate. Its RSA modulus or DSA Y value is taken as a decimal string, and these
 * per-signature strings are sorted and concatenated. checkSignature then compares two such keys.
 * The CertificateFactory and PackageManager are created on first use and kept in static fields.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public final class SignatureUtil {

	private static CertificateFactory mCertFactory;
	/**
	 * Taken from the first context passed in and reused for all later calls, whichever context
	 * they pass.
	 */
	private static PackageManager mPackageManager;

	private SignatureUtil() {
	}

	public static String getAPKPublicKey(final Context context, String packageName) throws CertificateException {
		return findPublicKeyFromCert(getSignatures(context, packageName));
	}

	public static String getAPKPublicKey(final Context context, File file) throws PackageManager.NameNotFoundException,
			CertificateException {
		return findPublicKeyFromCert(getSignatures(context, file));
	}

	/**
	 * An unknown package or an unparsable archive yields null signatures, which comes out here as
	 * an empty key.
	 */
	private static String findPublicKeyFromCert(Signature[] sigs) throws CertificateException {
		if (sigs == null || sigs.length < 1) {
			return "";
		}
		String[] keys = new String[sigs.length];
		for (int i = 0; i < sigs.length; i++) {
			keys[i] = findPublicKeyFromCert(sigs[i]);
		}
		return appendKey(keys);
	}

	/**
	 * Any key type other than RSA or DSA yields an empty string for that signature.
	 */
	private static String findPublicKeyFromCert(Signature signature) throws CertificateException {
		PublicKey pk = generateCertificate(signature).getPublicKey();
		String key = "";
		if (pk instanceof RSAPublicKey) {
			key = ((RSAPublicKey) pk).getModulus().toString();
		}
		if (pk instanceof DSAPublicKey) {
			key = ((DSAPublicKey) pk).getY().toString();
		}
		// 如果有其他密钥算法，在此直接追加即可
		return key;
	}

	/**
	 * jarsigner有时生成的签名顺序可能会变化，所以变通处理一下KEY的顺序
	 * ，保证只要组成KEY的KEY不变，不会因为顺序变化而出错。
	 */
	private static String appendKey(String[] keys) {
		// Sorting is lexicographic and happens in place on the passed array. For example, keys "9"
		// and "12" sort to "12", "9", giving "129".
		StringBuffer sb = new StringBuffer("");
		Arrays.sort(keys);
		for (int i = 0; i < keys.length; i++) {
			sb.append(keys[i]);
		}
		return sb.toString();
	}

	private static CertificateFactory getCertFactory() throws CertificateException {
		if (mCertFactory == null) {
			mCertFactory = CertificateFactory.getInstance("X.509");
		}
		return mCertFactory;
	}

	private static PackageManager getPackageManager(final Context context) {
		if (mPackageManager == null) {
			mPackageManager = context.getPackageManager();
		}
		return mPackageManager;
	}

	private static X509Certificate generateCertificate(Signature signature) throws CertificateException {
		return (X509Certificate) getCertFactory().generateCertificate(
				new ByteArrayInputStream(signature.toByteArray()));
	}

	public static Signature[] getSignatures(final Context context, String packageName) {
		PackageInfo pi = null;
		try {
			// A NameNotFoundException is printed and pi stays null, so an unknown package produces
			// null signatures instead of an exception.
			pi = getPackageManager(context).getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return findSignatures(pi);
	}

	private static Signature[] getSignatures(final Context context, File file) throws PackageManager.NameNotFoundException {
		// The archive is read from its path without installing it. If it cannot be parsed, pi is
		// null and the same empty-key path applies.
		PackageInfo pi = getPackageManager(context).getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		return findSignatures(pi);
	}

	private static Signature[] findSignatures(PackageInfo pi) {
		if (pi == null) {
			return null;
		}
		return pi.signatures;
	}
	
	/**
	 * Returns false when either key is null or empty, so two failed lookups never count as a
	 * match.
	 */
	public static boolean checkSignature(String aPublicKey, String bPublicKey) {
		if (TextUtils.isEmpty(aPublicKey) || TextUtils.isEmpty(bPublicKey))
			return false;
		return aPublicKey.equals(bPublicKey);
	}
}
