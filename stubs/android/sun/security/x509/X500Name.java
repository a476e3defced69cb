// Stand-in for the hidden android.sun.security.x509 (not served by the registries here): the
// members that AdbController.generateCert calls; X509CertImpl hands the work on to BouncyCastle.
package android.sun.security.x509;


public class X500Name {
    final org.bouncycastle.asn1.x500.X500Name name;

    public X500Name(String dn) {
        name = new org.bouncycastle.asn1.x500.X500Name(dn);
    }
}