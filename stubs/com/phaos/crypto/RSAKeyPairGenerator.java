// Stand-in for the crypto toolkit's RSA key generator, backed by the JDK's.
package com.phaos.crypto;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * Delegates to the JDK's RSA KeyPairGenerator and initializes it with the source's SecureRandom.
 */
public class RSAKeyPairGenerator
{
  private final KeyPairGenerator generator;

  public RSAKeyPairGenerator()
  {
    try {
      generator = KeyPairGenerator.getInstance("RSA");
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public void initialize(int bits, RandomBitsSource source)
  {
    generator.initialize(bits, source.random);
  }

  public KeyPair generateKeyPair()
  {
    return new KeyPair(generator.generateKeyPair());
  }
}
