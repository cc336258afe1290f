/*
 * Reads an APK or other zip and returns the signer's public key as a decimal string: the RSA
 * modulus or the DSA Y value. It scans entries for the first META-INF entry ending in .RSA or
 * .DSA, compared case-insensitively, and parses it as X.509 certificates. A parse failure moves on
 * to the next entry. The result is null when no entry yields a certificate, when the key is of
 * another type, or when the zip cannot be opened.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PublicKeyUtil {
	private PublicKeyUtil(){}
	public static String getPublickKey(String zipFilePath){
		return getPublickKey(new File(zipFilePath));
	}
	public static String getPublickKey(File file){
		String pk = null;
		InputStream is = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			Enumeration<? extends ZipEntry> entrys = zipFile.entries();
			entries:
			while (entrys.hasMoreElements()) {
				ZipEntry entry = entrys.nextElement();
				String name = entry.getName();
				if (name.startsWith("META-INF")) {
					// Keeps the last four characters, so "META-INF/CERT.RSA" becomes ".RSA". The
					// prefix check guarantees at least eight characters, so this stays in range.
					name = name.substring(name.length() - 4);
					if (name.equalsIgnoreCase(".RSA")
							|| name.equalsIgnoreCase(".DSA")) {
						is = zipFile.getInputStream(entry);
						// The entry is copied whole into memory before certificate parsing.
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						IOUtil.fromTo(is, bos);
						final	ByteArrayInputStream ips = new ByteArrayInputStream(
								bos.toByteArray());
						try {
							CertificateFactory cf = CertificateFactory
									.getInstance("X.509");
							BufferedInputStream bis = new BufferedInputStream(
									ips);
							// only the first certificate of the first readable signature block is used
							for (Iterator<? extends Certificate> i = cf
									.generateCertificates(bis).iterator(); i
									.hasNext();) {
								Certificate c = i.next();
								PublicKey pKey = c.getPublicKey();
								if(pKey instanceof RSAPublicKey){
									pk = ((RSAPublicKey)pKey).getModulus().toString(); 
								}
								if(pKey instanceof DSAPublicKey){
									pk = ((DSAPublicKey)pKey).getY().toString();
								}
								// Leaves the entry scan after the first certificate, even if its
								// key is neither RSA nor DSA and pk is still null.
								break entries;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The input stream and the zip are closed on every path, and a failing zip close is
			// only printed.
			IOUtil.close(is);
			if(zipFile != null){
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return pk;
	}

}
