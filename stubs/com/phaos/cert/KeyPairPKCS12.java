// Stand-in for the crypto toolkit's key-pair view of a PKCS#12 wallet: its key and certificates.
package com.phaos.cert;

import com.phaos.crypto.Key;
import com.phaos.crypto.PrivateKeyPKCS8;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class KeyPairPKCS12 extends PKCS12
{
  private final Vector certificateChain = new Vector();
  private PrivateKeyPKCS8 privateKey;

  public KeyPairPKCS12(String password, InputStream in) throws IOException
  {
    super(password, in);
    for (int i = 0; i < getAuthSafes().size(); i++) {
      Vector bags = ((PKCS12Safe) getAuthSafes().elementAt(i)).bags;
      for (int j = 0; j < bags.size(); j++) {
        Object bag = bags.elementAt(j);
        if (bag instanceof PKCS12CertBag)
          certificateChain.addElement(((PKCS12CertBag) bag).cert);
        else if (privateKey == null)
          privateKey = ((PKCS12ShroudedKeyBag) bag).key;
      }
    }
  }

  /** @return a Vector of X509, in wallet order */
  public Vector getCertificateChain()
  {
    return certificateChain;
  }

  public PrivateKeyPKCS8 getPrivateKeyPKCS8()
  {
    return privateKey;
  }

  public Key getPrivateKey()
  {
    return privateKey.getKey();
  }
}
