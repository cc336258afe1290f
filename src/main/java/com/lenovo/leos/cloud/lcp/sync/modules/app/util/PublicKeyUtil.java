/*
 * Reads the signer's public key from an APK or other zip file and returns it as a decimal string,
 * or null when none can be read. The entries are scanned for a signature block under META-INF, and
 * the first certificate in it is parsed as X.509. An RSA key yields its modulus, while a DSA key
 * yields its public value y.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.util;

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
    private PublicKeyUtil() {

    }
    
    public static String getPublickKey(String file) {
        return getPublickKey(new File(file));
    }
    
    public static String getPublickKey(File file) {
        InputStream in = null;
        ZipFile zin = null;
        
         try {
             zin = new ZipFile(file);
             Enumeration<?> entries = zin.entries();
             while (entries.hasMoreElements()) {
                 ZipEntry entry = (ZipEntry)entries.nextElement();
                 String name = entry.getName();
                 // Only the last four characters of the entry name are tested, ignoring case, so
                 // META-INF/CERT.RSA and META-INF/cert.dsa both match.
                 if (name.startsWith("META-INF")) {
                     name = name.substring(name.length() - 4);
                     if (name.equalsIgnoreCase(".RSA") || name.equalsIgnoreCase(".DSA")) {
                         in = zin.getInputStream(entry);
                         ByteArrayOutputStream out = new ByteArrayOutputStream();
                         IOUtil.fromTo(in, out);
                         ByteArrayInputStream bIn = new ByteArrayInputStream(out.toByteArray());
                         
                         try {
                             BufferedInputStream bis = new BufferedInputStream(bIn);
                             Iterator<?> iterator = CertificateFactory.getInstance("X.509").generateCertificates(bis).iterator();
                             // The first block with a certificate ends the search; a key of
                             // another type returns null at once, while a parse error is printed
                             // and scanning moves to the next entry.
                             if (iterator.hasNext()) {
                                 PublicKey pk = ((Certificate)iterator.next()).getPublicKey();
                                 String publicKey = null;
                                 if (pk instanceof RSAPublicKey) {
                                     publicKey = ((RSAPublicKey)pk).getModulus().toString();
                                 }
                                 if (pk instanceof DSAPublicKey) {
                                     publicKey = ((DSAPublicKey)pk).getY().toString();
                                 }
            
                                 return publicKey;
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
            // The entry stream and the zip file are closed on every return path, including the
            // early return with a key.
            IOUtil.close(in);
            if (zin != null)
                try {
                    zin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }
}
