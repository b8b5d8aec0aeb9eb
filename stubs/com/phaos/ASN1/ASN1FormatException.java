// Stand-in for the crypto toolkit's exception for bytes that are no well-formed ASN.1 structure.
package com.phaos.ASN1;

import java.io.IOException;

public class ASN1FormatException extends IOException
{
  public ASN1FormatException(String msg)
  {
    super(msg);
  }
}
