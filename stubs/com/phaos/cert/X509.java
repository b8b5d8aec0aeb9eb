// Stand-in for the crypto toolkit's X.509 certificate, backed by BouncyCastle.
package com.phaos.cert;

import com.phaos.ASN1.ASN1ObjectID;
import com.phaos.cert.extension.BasicConstraintsExtension;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;

public class X509
{
  final X509CertificateHolder cert;

  X509(X509CertificateHolder cert)
  {
    this.cert = cert;
  }

  public byte[] getEncoded()
  {
    try {
      return cert.getEncoded();
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @return null where the certificate lacks the extension
   */
  public X509Extension getExtension(ASN1ObjectID type)
  {
    Extension ext = cert.getExtension(new ASN1ObjectIdentifier(type.id));
    if (ext == null)
      return null;
    if (ext.getExtnId().equals(Extension.basicConstraints))
      return new BasicConstraintsExtension(
          BasicConstraints.getInstance(ext.getParsedValue()).isCA());
    return new X509Extension(type);
  }

  public X500Name getIssuer()
  {
    return new X500Name(cert.getIssuer());
  }

  public X500Name getSubject()
  {
    return new X500Name(cert.getSubject());
  }

  public String toString()
  {
    return "Certificate: subject " + getSubject() + ", issuer " + getIssuer()
           + ", serial " + cert.getSerialNumber() + ", valid until " + cert.getNotAfter();
  }
}
