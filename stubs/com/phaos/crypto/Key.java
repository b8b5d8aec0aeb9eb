// Stand-in for the crypto toolkit's key type: a key known by its encoding (PKCS#8 for private keys).
package com.phaos.crypto;

public interface Key
{
  byte[] getEncoded();
}
