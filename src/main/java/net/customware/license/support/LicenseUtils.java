package net.customware.license.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

/**
 * A helper class to handle repetitive tasks with the de.schlichtherle.license package.
 */
public final class LicenseUtils {

    private LicenseUtils() {
    }

    /**
     * Formats the given X500Principal into something which can be displayed within a
     * br-delimited HTML page.
     */
    public static String formatX500Principal(X500Principal principal) {
        // Example: "CN=a, OU=b, DC=x" becomes "a, <br/>b"; the DC part is dropped and the comma
        // before each break remains.
        String s = principal.toString();
        // replace any 'domain' component names (DC=xyz) with nothing
        s = s.replaceAll(",?\\s*DC\\=[^,]+","");
        // group everything starting with a 'short-form' field identifier and ending
        // with an '=' as a marker to break lines
        s = s.replaceAll("[A-Z]+\\=","\n").trim();
        // convert line breaks to br tags
        s = s.replaceAll("\n","<br/>");
        return s;
    }

    /**
     * Builds a new JKS store holding one self-signed 1024-bit DSA key under the alias, writes it
     * to keyStoreStream and returns its certificate.
     */
    public static Certificate createCertificate(String keyStoreAlias, String keyStorePwd, String keyPwd, X500Name x500Name, InputStream keyStorePath, OutputStream keyStoreStream) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException, NoSuchProviderException, IOException {

        KeyStore keyStore = KeyStore.getInstance("JKS");
        // Loading from null gives an empty store; a KeyStore must be loaded before setKeyEntry or
        // it throws KeyStoreException.
        keyStore.load(null, keyStorePwd.toCharArray());

        CertAndKeyGen keypair = new CertAndKeyGen("DSA", "SHA1WithDSA");
        keypair.generate(1024);
        PrivateKey privKey = keypair.getPrivateKey();

        X509Certificate[] chain = new X509Certificate[1];
        // 24 * 3600 * 7 * 1000 = 604,800,000, which read as seconds is 7,000 days.
        chain[0] = keypair.getSelfCertificate(x500Name, (24 * 3600 * 7 * 1000)); // <---- is validity in seconds


        keyStore.setKeyEntry(keyStoreAlias, privKey, keyPwd.toCharArray(), chain);
        keyStore.store(keyStoreStream, keyStorePwd.toCharArray());

        return keyStore.getCertificate(keyStoreAlias);
    }

    /**
     * Reads the existing store from keyStorePath, adds the certificate as a trusted entry and
     * writes the whole store to keyStoreStream; load fails with IOException if the password does
     * not match.
     */
    public static void importCertificate(String keyStoreAlias, String keyStorePwd, Certificate certificate, InputStream keyStorePath, OutputStream keyStoreStream ) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(keyStorePath, keyStorePwd.toCharArray());
        keyStore.setCertificateEntry(keyStoreAlias, certificate);
        keyStore.store(keyStoreStream, keyStorePwd.toCharArray());
    }
}
