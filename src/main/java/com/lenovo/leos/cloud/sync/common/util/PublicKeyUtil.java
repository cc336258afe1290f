/*
 * Opens an APK or other zip file and finds a signature block under META-INF ending in .RSA or
 * .DSA. It parses that block's certificates and returns the first certificate's public key as a
 * decimal string, either the RSA modulus or the DSA Y value. It returns null when the file cannot
 * be opened, when no entry yields a certificate, or when the key has another type.
 */
package com.lenovo.leos.cloud.sync.common.util;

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
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PublicKeyUtil {

	private PublicKeyUtil() {
	}

	public static String getPublickKey(String path) {
		return getPublickKey(new File(path));
	}

	public static String getPublickKey(File file) {
		InputStream is = null;
		ZipFile zip = null;
		try {
			zip = new ZipFile(file);

			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				String entryName = entry.getName();
				if (!entryName.startsWith("META-INF")) {
					continue;
				}
				// Names starting with META-INF have at least eight characters, so taking the last
				// four cannot go out of range; the extension check ignores case.
				String entryTrunk = entryName.substring(entryName.length() - 4);
				if (entryTrunk.equalsIgnoreCase(".RSA") || entryTrunk.equalsIgnoreCase(".DSA")) {
					is = zip.getInputStream(entry);
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					IOUtil.fromTo(is, outStream);

					// The whole entry is copied into memory first, and generateCertificates reads
					// every certificate from it, including the chain inside a PKCS#7 signature
					// block.
					ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(outStream.toByteArray());
					try {
						BufferedInputStream bufferedInputStream = new BufferedInputStream(arrayInputStream);

						CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

						Collection<? extends Certificate> certificates = certificateFactory
								.generateCertificates(bufferedInputStream);

						Iterator<? extends Certificate> iterator = certificates.iterator();
						if (iterator.hasNext()) {
							PublicKey publicKey = iterator.next().getPublicKey();
							if (publicKey instanceof RSAPublicKey) {
								RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
								return rsaPublicKey.getModulus().toString();// 公钥系数
							}
							if (publicKey instanceof DSAPublicKey) {
								DSAPublicKey dsapublickKey = (DSAPublicKey) publicKey;
								return dsapublickKey.getY().toString();// 公钥 Y 值

							}
							return null;
						}
					} catch (Exception e) {
						// A parse failure in one entry is printed, and the loop moves on to the
						// next signature entry.
						e.printStackTrace();
					}
				}
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtil.close(is);
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
