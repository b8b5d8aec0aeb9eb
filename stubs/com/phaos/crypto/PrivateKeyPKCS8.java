// Stand-in for the crypto toolkit's PKCS#8 private key holder.
package com.phaos.crypto;

public class PrivateKeyPKCS8
{
  private final Key key;

  public PrivateKeyPKCS8(Key key)
  {
    this.key = key;
  }

  public Key getKey()
  {
    return key;
  }
}
