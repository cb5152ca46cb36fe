package com.dalretec.msso.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

public class CertUtils {

    /**
     * Decodes a chain of PEM (or DER) X.509 certificates, in the order given.
     *
     * @throws IOException when the bytes hold no valid certificate
     */
    public static X509Certificate[] decodeCertificateChain(byte[] chain) throws IOException {
        try {
            Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(chain));
            return certs.toArray(new X509Certificate[0]);
        } catch (CertificateException e) {
            throw new IOException("Unable to decode certificate chain: " + e.getMessage(), e);
        }
    }
}
