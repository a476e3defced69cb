// Stand-in for the hidden android.sun.security.x509 (not served by the registries here): the
// members that AdbController.generateCert calls; X509CertImpl hands the work on to BouncyCastle.
package android.sun.security.x509;


public class CertificateIssuerName {
    final X500Name name;

    public CertificateIssuerName(X500Name name) {
        this.name = name;
    }
}