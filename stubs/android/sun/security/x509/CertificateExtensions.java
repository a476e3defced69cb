// Stand-in for the hidden android.sun.security.x509 (not served by the registries here): the
// members that AdbController.generateCert calls; X509CertImpl hands the work on to BouncyCastle.
package android.sun.security.x509;


import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bouncycastle.asn1.x509.Extension;

public class CertificateExtensions {
    /** An extension that can give its BouncyCastle form. */
    interface Ext {
        Extension toExtension() throws IOException;
    }

    final Map<String, Ext> map = new LinkedHashMap<>();

    public void set(String name, Object ext) {
        map.put(name, (Ext) ext);
    }
}