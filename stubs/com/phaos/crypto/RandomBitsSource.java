// Stand-in for the crypto toolkit's random source, backed by the JDK's SecureRandom.
package com.phaos.crypto;

import java.security.SecureRandom;

public class RandomBitsSource
{
  final SecureRandom random = new SecureRandom();

  public static RandomBitsSource getDefault()
  {
    return new RandomBitsSource();
  }
}
