// Stand-in for the crypto toolkit's exception for an integrity check that can't be made.
package com.phaos.crypto;

public class AuthenticationException extends Exception
{
  public AuthenticationException(String msg)
  {
    super(msg);
  }
}
