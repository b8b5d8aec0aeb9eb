// Stand-in for the crypto toolkit's exception for data that doesn't decrypt, e.g. under a wrong password.
package com.phaos.crypto;

public class CipherException extends Exception
{
  public CipherException(String msg)
  {
    super(msg);
  }
}
