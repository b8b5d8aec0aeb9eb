// Stand-in for the crypto toolkit's unchecked exception for text that doesn't parse, e.g. a DN.
package com.phaos.utils;

public class InvalidFormatException extends IllegalArgumentException
{
  public InvalidFormatException(String msg)
  {
    super(msg);
  }
}
