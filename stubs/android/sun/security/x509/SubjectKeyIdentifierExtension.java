// Stand-in for the hidden android.sun.security.x509 (not served by the registries here): the
// members that AdbController.generateCert calls; X509CertImpl hands the work on to BouncyCastle.
package android.sun.security.x509;


import java.io.IOException;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;

public class SubjectKeyIdentifierExtension implements CertificateExtensions.Ext {
    public static final String NAME = "SubjectKeyIdentifier";
    private final byte[] id;

    public SubjectKeyIdentifierExtension(byte[] id) {
        this.id = id.clone();
    }

    @Override
    public Extension toExtension() throws IOException {
        return new Extension(Extension.subjectKeyIdentifier, false, new DEROctetString(new DEROctetString(id)));
    }
}