// Stand-in for the crypto toolkit's ASN.1 object identifier, which can't be had here.
package com.phaos.ASN1;

public class ASN1ObjectID
{
  public final String id;   // dotted form, e.g. 2.5.29.19

  public ASN1ObjectID(String id)
  {
    this.id = id;
  }

  public String toString()
  {
    return id;
  }
}
