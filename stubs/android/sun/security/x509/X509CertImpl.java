// Stand-in for the hidden android.sun.security.x509 (not served by the registries here): the
// members that AdbController.generateCert calls; X509CertImpl hands the work on to BouncyCastle.
package android.sun.security.x509;


import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A certificate built from an {@link X509CertInfo}; usable once {@link #sign} has run. */
public class X509CertImpl extends Certificate {
    private final X509CertInfo info;
    private X509Certificate cert;

    public X509CertImpl(X509CertInfo info) {
        super("X.509");
        this.info = info;
    }

    /**
     * Unlike the hidden class, this stub ignores the info's VERSION and ALGORITHM_ID entries: the
     * BouncyCastle v3 builder always writes version 3, and only the algorithm argument picks the
     * signature.
     */
    public void sign(PrivateKey key, String algorithm) throws CertificateException {
        CertificateValidity validity = (CertificateValidity) info.fields.get(X509CertInfo.VALIDITY);
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                ((CertificateIssuerName) info.fields.get(X509CertInfo.ISSUER)).name.name,
                BigInteger.valueOf(((CertificateSerialNumber) info.fields.get(X509CertInfo.SERIAL_NUMBER)).serial),
                validity.notBefore, validity.notAfter,
                ((CertificateSubjectName) info.fields.get(X509CertInfo.SUBJECT)).name.name,
                ((CertificateX509Key) info.fields.get(X509CertInfo.KEY)).key);
        CertificateExtensions ext = (CertificateExtensions) info.fields.get(X509CertInfo.EXTENSIONS);
        try {
            if (ext != null) for (CertificateExtensions.Ext e : ext.map.values()) b.addExtension(e.toExtension());
            cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(algorithm).build(key)));
        } catch (OperatorCreationException | java.io.IOException e) {
            throw new CertificateException("unable to sign the certificate", e);
        }
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        // Before sign has run, cert is null, so this stub throws NullPointerException where the
        // hidden class throws CertificateEncodingException.
        return cert.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    @Override
    public String toString() {
        return String.valueOf(cert);
    }

    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }
}
