// Stand-in for the hidden android.sun.security.x509 (not served by the registries here): the
// members that AdbController.generateCert calls; X509CertImpl hands the work on to BouncyCastle.
package android.sun.security.x509;


import java.security.PublicKey;

public class CertificateX509Key {
    final PublicKey key;

    public CertificateX509Key(PublicKey key) {
        this.key = key;
    }
}