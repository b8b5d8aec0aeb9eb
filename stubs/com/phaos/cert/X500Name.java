// Stand-in for the crypto toolkit's distinguished name, parsed by BouncyCastle.
package com.phaos.cert;

import com.phaos.utils.InvalidFormatException;

public class X500Name
{
  final org.bouncycastle.asn1.x500.X500Name name;

  /**
   * @throws InvalidFormatException (unchecked) for a DN that doesn't parse, e.g. "bogus"
   */
  public X500Name(String dn)
  {
    try {
      name = new org.bouncycastle.asn1.x500.X500Name(dn);
    }
    catch (IllegalArgumentException e) {
      throw new InvalidFormatException("Invalid DN \"" + dn + "\": " + e.getMessage());
    }
  }

  X500Name(org.bouncycastle.asn1.x500.X500Name name)
  {
    this.name = name;
  }

  public String toString()
  {
    return name.toString();
  }
}
