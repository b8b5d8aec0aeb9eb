// Stand-in for the crypto toolkit's PKCS#10 certificate request, built and signed by BouncyCastle.
package com.phaos.cert;

import com.phaos.crypto.KeyPair;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CertificateRequest
{
  private final X500Name subject;
  private final KeyPair keyPair;

  public CertificateRequest(X500Name subject, KeyPair keyPair)
  {
    this.subject = subject;
    this.keyPair = keyPair;
  }

  /** Writes the signed request as DER. */
  public void output(OutputStream out) throws IOException
  {
    try {
      out.write(new JcaPKCS10CertificationRequestBuilder(subject.name, keyPair.jdk.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.jdk.getPrivate()))
                .getEncoded());
    }
    catch (OperatorCreationException e) {
      throw new IOException(e);
    }
  }
}
