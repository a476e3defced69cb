// Stand-in for the hidden android.sun.security.x509 (not served by the registries here): the
// members that AdbController.generateCert calls; X509CertImpl hands the work on to BouncyCastle.
package android.sun.security.x509;


public class CertificateAlgorithmId {
    final AlgorithmId algorithm;

    public CertificateAlgorithmId(AlgorithmId algorithm) {
        this.algorithm = algorithm;
    }
}