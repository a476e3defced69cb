// Stand-in for the hidden android.sun.security.x509 (not served by the registries here): the
// members that AdbController.generateCert calls; X509CertImpl hands the work on to BouncyCastle.
package android.sun.security.x509;


import java.util.Date;

public class CertificateValidity {
    final Date notBefore, notAfter;

    public CertificateValidity(Date notBefore, Date notAfter) {
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }
}