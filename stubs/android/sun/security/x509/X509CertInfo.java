// Stand-in for the hidden android.sun.security.x509 (not served by the registries here): the
// members that AdbController.generateCert calls; X509CertImpl hands the work on to BouncyCastle.
package android.sun.security.x509;


import java.util.HashMap;
import java.util.Map;

public class X509CertInfo {
    public static final String VERSION = "version", SERIAL_NUMBER = "serialNumber";
    public static final String ALGORITHM_ID = "algorithmID", SUBJECT = "subject", ISSUER = "issuer";
    public static final String KEY = "key", VALIDITY = "validity", EXTENSIONS = "extensions";
    final Map<String, Object> fields = new HashMap<>();

    public void set(String name, Object value) {
        fields.put(name, value);
    }
}