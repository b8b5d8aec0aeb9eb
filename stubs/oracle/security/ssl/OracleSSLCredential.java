// Stand-in for the SSL library's credential: trusted certificates, and optionally a private key with
// its certificate chain, turned into a JDK SSLContext for TLS 1.2.
package oracle.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class OracleSSLCredential
{
  private final Vector trustedCerts = new Vector();
  private final Vector certChain = new Vector();   // root first, leaf last
  private PrivateKey privateKey;
  private char[] keyPassword;

  /** @param base64Cert a DER certificate in base64; line breaks are skipped */
  public void addTrustedCert(String base64Cert)
  {
    addTrustedCert(Base64.getMimeDecoder().decode(base64Cert));
  }

  public void addTrustedCert(byte[] cert)
  {
    trustedCerts.addElement(toCertificate(cert));
  }

  /**
   * @param pkcs8 the private key's PKCS#8 encoding
   * @param password protects the key inside this credential; null for none
   */
  public void setPrivateKey(byte[] pkcs8, String password)
  {
    try {
      privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }
    catch (GeneralSecurityException e) {
      throw new IllegalArgumentException("No PKCS#8 RSA private key", e);
    }
    keyPassword = (password == null) ? new char[0] : password.toCharArray();
  }

  /** Called for each certificate of the chain, root first and leaf last. */
  public void addCertChain(byte[] cert)
  {
    certChain.addElement(toCertificate(cert));
  }

  private static Certificate toCertificate(byte[] der)
  {
    try {
      return CertificateFactory.getInstance("X.509")
             .generateCertificate(new ByteArrayInputStream(der));
    }
    catch (CertificateException e) {
      throw new IllegalArgumentException("No X.509 certificate", e);
    }
  }

  /** A new context each time, so that no session of an earlier credential is resumed. */
  SSLContext createContext() throws GeneralSecurityException, IOException
  {
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    for (int i = 0; i < trustedCerts.size(); i++)
      trust.setCertificateEntry("trusted" + i, (Certificate) trustedCerts.elementAt(i));
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(trust);

    KeyManager[] keyManagers = null;
    if (privateKey != null) {
      Certificate[] leafFirst = new Certificate[certChain.size()];
      for (int i = 0; i < leafFirst.length; i++)
        leafFirst[i] = (Certificate) certChain.elementAt(leafFirst.length - 1 - i);
      KeyStore keys = KeyStore.getInstance("PKCS12");
      keys.load(null, null);
      keys.setKeyEntry("key", privateKey, keyPassword, leafFirst);
      // SunX509 keeps a wallet's key of any size, such as an older wallet's 512-bit key, which the
      // PKIX key manager drops.
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      kmf.init(keys, keyPassword);
      keyManagers = kmf.getKeyManagers();
    }
    SSLContext context = SSLContext.getInstance("TLSv1.2");
    context.init(keyManagers, tmf.getTrustManagers(), null);
    return context;
  }
}
