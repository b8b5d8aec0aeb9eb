// Stand-in for the crypto toolkit's PKCS#7 reader: the certificates of a (certs-only) SignedData.
package com.phaos.cert;

import com.phaos.ASN1.ASN1FormatException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

public class PKCS7
{
  private final Vector certificates = new Vector();

  public PKCS7(InputStream in) throws IOException
  {
    try {
      for (X509CertificateHolder cert : new CMSSignedData(in).getCertificates().getMatches(null))
        certificates.addElement(new X509(cert));
    }
    catch (CMSException e) {
      throw new ASN1FormatException("No PKCS#7 SignedData: " + e.getMessage());
    }
  }

  /** @return a Vector of X509 */
  public Vector getCertificates()
  {
    return certificates;
  }
}
