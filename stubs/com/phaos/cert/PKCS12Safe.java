// Stand-in for the crypto toolkit's PKCS#12 safe: the bags of one authenticated safe of a wallet.
package com.phaos.cert;

import java.util.Vector;

public class PKCS12Safe
{
  final Vector bags = new Vector();   // PKCS12ShroudedKeyBag and PKCS12CertBag

  public PKCS12Safe(PKCS12 pkcs12)
  {
  }

  public void addBag(Object bag)
  {
    bags.addElement(bag);
  }
}
