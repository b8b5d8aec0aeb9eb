// Stand-in for the crypto toolkit's PKCS#12 shrouded key bag: a private key that the wallet's
// password encrypts when the wallet is written.
package com.phaos.cert;

import com.phaos.crypto.PrivateKeyPKCS8;

import java.io.IOException;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

public class PKCS12ShroudedKeyBag
{
  final PrivateKeyPKCS8 key;

  public PKCS12ShroudedKeyBag(PKCS12Safe safe, PrivateKeyPKCS8 key)
  {
    this.key = key;
  }

  public String toString()
  {
    try {
      RSAPrivateKey rsa = RSAPrivateKey.getInstance(
          PrivateKeyInfo.getInstance(key.getKey().getEncoded()).parsePrivateKey());
      return "Private key: RSA, " + rsa.getModulus().bitLength() + " bits, modulus "
             + rsa.getModulus().toString(16);
    }
    catch (IOException | IllegalArgumentException e) {
      return "Private key: " + e;
    }
  }
}
