// Stand-in for the crypto toolkit's basicConstraints extension (2.5.29.19) and its cA flag.
package com.phaos.cert.extension;

import com.phaos.ASN1.ASN1ObjectID;
import com.phaos.cert.X509Extension;

import org.bouncycastle.asn1.x509.Extension;

public class BasicConstraintsExtension extends X509Extension
{
  private final boolean ca;

  public BasicConstraintsExtension()
  {
    this(false);
  }

  public BasicConstraintsExtension(boolean ca)
  {
    super(new ASN1ObjectID(Extension.basicConstraints.getId()));
    this.ca = ca;
  }

  public boolean getCA()
  {
    return ca;
  }
}
