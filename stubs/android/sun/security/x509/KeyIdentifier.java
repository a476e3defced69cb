// Stand-in for the hidden android.sun.security.x509 (not served by the registries here): the
// members that AdbController.generateCert calls; X509CertImpl hands the work on to BouncyCastle.
package android.sun.security.x509;


import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class KeyIdentifier {
    private final byte[] identifier;

    /** The SHA-1 of the key's subjectPublicKey bits (RFC 5280, 4.2.1.2, method 1). */
    public KeyIdentifier(PublicKey key) throws NoSuchAlgorithmException {
        byte[] bits = SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes();
        identifier = MessageDigest.getInstance("SHA-1").digest(bits);
    }

    public byte[] getIdentifier() {
        return identifier.clone();
    }
}