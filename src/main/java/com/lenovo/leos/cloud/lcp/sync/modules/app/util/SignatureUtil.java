/*
 * Turns an installed package's or an APK file's signing certificates into one comparison string.
 * Each certificate is parsed as X.509, its RSA modulus or DSA Y value is written in decimal, and
 * the per-certificate strings are sorted and joined, so the result does not depend on signature
 * order. The package manager and certificate factory are cached in static fields on first use.
 * checkSignature compares two such strings, and an empty expected value accepts anything.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.util;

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
    private static PackageManager mPackageManager;
    
    private static CertificateFactory mCertFactory;

    private SignatureUtil() {
        // prevent creation
    }
    
    /**
     * Returns an empty string when the package is not installed, because getSignatures then yields
     * null signatures.
     */
    public static String getAPKPublicKey(Context context, String packageName) throws CertificateException{
    	Signature[] signs = getSignatures(context, packageName);
        return findPublicKeyFromCert(signs);
    }
    
    /**
     * The file is read as an archive rather than looked up as an installed package; a file the
     * package manager cannot parse gives null package info and so an empty string.
     */
    public static String getAPKPublicKey(Context context, File packageFile) throws PackageManager.NameNotFoundException, CertificateException{
        Signature[] signs = getSignatures(context, packageFile);
        return findPublicKeyFromCert(signs);
    }
    
    private static String findPublicKeyFromCert(Signature[] signs) throws CertificateException {
         if(signs == null || signs.length < 1) {
            return "";
        }
        String[] keyArr = new String[signs.length];

        for (int i = 0; i < signs.length; i++) {
            keyArr[i] = findPublicKeyFromCert(signs[i]);
        }
        return appendKey(keyArr);
    }

    /**
     * Keys that are neither RSA nor DSA give an empty string, which still takes part in the
     * sorting and joining.
     */
    private static String findPublicKeyFromCert(Signature sign) throws CertificateException {
        String keyStr = "";
        X509Certificate cert = generateCertificate(sign);
        PublicKey publicKey = cert.getPublicKey();
        if (publicKey instanceof RSAPublicKey) {
            RSAPublicKey rsap = (RSAPublicKey) publicKey;
            keyStr = rsap.getModulus().toString();
        }
        if (publicKey instanceof DSAPublicKey) {
            DSAPublicKey dsap = (DSAPublicKey) publicKey;
            keyStr = dsap.getY().toString();
        }
        return keyStr;
    }

    /**
     * Sorts the array in place as strings and joins with no separator, e.g. {"9","10"} sorts to
     * {"10","9"} and yields "109".
     */
    private static String appendKey(String[] keyArr) {
        StringBuffer keys = new StringBuffer("");
        Arrays.sort(keyArr);

        for (int i = 0; i < keyArr.length; i++) {
            keys.append(keyArr[i]);
        }
        return keys.toString();
    }

    private static CertificateFactory getCertFactory() throws CertificateException {
        if (mCertFactory == null) {
            mCertFactory = CertificateFactory.getInstance("X.509");
        }
        return mCertFactory;
    }

    /**
     * Keeps the package manager from the first context ever passed; contexts given on later calls
     * are not used.
     */
    private static PackageManager getPackageManager(Context context) {
        if (mPackageManager == null) {
            mPackageManager = context.getPackageManager();
        }
        return mPackageManager;

    }

    private static X509Certificate generateCertificate(Signature sign) throws CertificateException {
        return (X509Certificate) getCertFactory()
                .generateCertificate(new ByteArrayInputStream(sign.toByteArray()));
    }

    /**
     * A missing package is logged and turned into null signatures rather than thrown to the
     * caller.
     */
    public static Signature[] getSignatures(Context context, String packageName) {
        PackageInfo pi = null;
        try {
            pi = getPackageManager(context).getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return findSignatures(pi);
    }

    private static Signature[] getSignatures(Context context, File packageFile)
            throws PackageManager.NameNotFoundException {
        PackageManager packageManager = getPackageManager(context);
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
                packageFile.getPath(),        
                PackageManager.GET_SIGNATURES);
        return findSignatures(packageInfo);
    }

    private static Signature[] findSignatures(PackageInfo pi) {
        return pi == null ? null : pi.signatures;
    }

    /**
     * An empty expected signature accepts any APK; otherwise the APK signature must be non-empty
     * and equal, e.g. ("", "123") is true and ("123", "") is false.
     */
    public static boolean checkSignature(String sig, String apkSig) {
    	if (TextUtils.isEmpty(sig)) {
            return true;
        } 
        if (TextUtils.isEmpty(apkSig)) {
            return false;
        }
        return sig.equals(apkSig);
    }
}
