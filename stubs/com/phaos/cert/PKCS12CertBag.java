// Stand-in for the crypto toolkit's PKCS#12 certificate bag.
package com.phaos.cert;

public class PKCS12CertBag
{
  final X509 cert;

  public PKCS12CertBag(PKCS12Safe safe, X509 cert)
  {
    this.cert = cert;
  }

  public String toString()
  {
    return cert.toString();
  }
}
