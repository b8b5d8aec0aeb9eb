// Stand-in for the crypto toolkit's key pair, holding a JDK key pair.
package com.phaos.crypto;

public class KeyPair
{
  public final java.security.KeyPair jdk;

  public KeyPair(java.security.KeyPair jdk)
  {
    this.jdk = jdk;
  }

  public Key getPrivate()
  {
    return jdk.getPrivate()::getEncoded;
  }
}
