// Stand-in for the hidden android.sun.security.x509 (not served by the registries here): the
// members that AdbController.generateCert calls; X509CertImpl hands the work on to BouncyCastle.
package android.sun.security.x509;


import java.io.IOException;
import java.util.Date;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.Extension;

public class PrivateKeyUsageExtension implements CertificateExtensions.Ext {
    public static final String NAME = "PrivateKeyUsage";
    private final Date notBefore, notAfter;

    public PrivateKeyUsageExtension(Date notBefore, Date notAfter) {
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    /** PrivateKeyUsagePeriod ::= SEQUENCE { notBefore [0] IMPLICIT GeneralizedTime, notAfter [1] ... } */
    @Override
    public Extension toExtension() throws IOException {
        DERSequence period = new DERSequence(new ASN1Encodable[] {
            new DERTaggedObject(false, 0, new DERGeneralizedTime(notBefore)),
            new DERTaggedObject(false, 1, new DERGeneralizedTime(notAfter)),
        });
        return new Extension(Extension.privateKeyUsagePeriod, false, new DEROctetString(period));
    }
}