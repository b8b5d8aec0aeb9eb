// Stand-in for the crypto toolkit's certificate extension, known by its type.
package com.phaos.cert;

import com.phaos.ASN1.ASN1ObjectID;

public class X509Extension
{
  private final ASN1ObjectID type;

  public X509Extension(ASN1ObjectID type)
  {
    this.type = type;
  }

  public ASN1ObjectID getType()
  {
    return type;
  }
}
