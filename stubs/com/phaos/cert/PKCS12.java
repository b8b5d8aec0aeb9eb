// Stand-in for the crypto toolkit's PKCS#12 wallet, read and written by BouncyCastle: each safe is
// written as password-encrypted data, keys as shrouded key bags, and the whole under a
// password-based MAC.
package com.phaos.cert;

import com.phaos.ASN1.ASN1FormatException;
import com.phaos.crypto.AuthenticationException;
import com.phaos.crypto.CipherException;
import com.phaos.crypto.PrivateKeyPKCS8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;

public class PKCS12
{
  private String password;
  private final Vector authSafes = new Vector();
  private PKCS12PfxPdu pfx;   // the wallet as read, for verify()

  public PKCS12()
  {
  }

  /**
   * Reads a wallet and decrypts its safes and keys with the password.
   * @throws ASN1FormatException for bytes that are no PKCS#12
   * @throws IOException caused by CipherException when the password doesn't decrypt them
   */
  public PKCS12(String password, InputStream in) throws IOException
  {
    this.password = password;
    try {
      pfx = new PKCS12PfxPdu(in.readAllBytes());
    }
    catch (IOException | RuntimeException e) {
      throw new ASN1FormatException("No PKCS#12 wallet: " + e.getMessage());
    }
    InputDecryptorProvider decryptor =
        new BcPKCS12PBEInputDecryptorProviderBuilder().build(password.toCharArray());
    try {
      for (ContentInfo info : pfx.getContentInfos()) {
        PKCS12Safe safe = new PKCS12Safe(this);
        for (PKCS12SafeBag bag : new PKCS12SafeBagFactory(info, decryptor).getSafeBags()) {
          Object value = bag.getBagValue();
          if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
            byte[] key = ((PKCS8EncryptedPrivateKeyInfo) value).decryptPrivateKeyInfo(decryptor)
                         .getEncoded();
            safe.addBag(new PKCS12ShroudedKeyBag(safe, new PrivateKeyPKCS8(() -> key.clone())));
          }
          else if (value instanceof X509CertificateHolder) {
            safe.addBag(new PKCS12CertBag(safe, new X509((X509CertificateHolder) value)));
          }
        }
        addAuthSafe(safe);
      }
    }
    catch (Exception e) {
      throw new IOException(new CipherException("Cannot decrypt the wallet: " + e.getMessage()));
    }
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public void addAuthSafe(PKCS12Safe safe)
  {
    authSafes.addElement(safe);
  }

  /** @return a Vector of PKCS12Safe */
  public Vector getAuthSafes()
  {
    return authSafes;
  }

  /**
   * Checks the wallet's integrity MAC with its password.
   * @throws AuthenticationException where no MAC can be checked
   */
  public boolean verify() throws AuthenticationException
  {
    try {
      return pfx.isMacValid(
          new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE),
          password.toCharArray());
    }
    catch (Exception e) {
      throw new AuthenticationException("Cannot check the wallet's MAC: " + e);
    }
  }

  public void output(OutputStream out) throws IOException
  {
    char[] pass = password.toCharArray();
    try {
      PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
      for (int i = 0; i < authSafes.size(); i++) {
        Vector bags = ((PKCS12Safe) authSafes.elementAt(i)).bags;
        PKCS12SafeBag[] safeBags = new PKCS12SafeBag[bags.size()];
        for (int j = 0; j < safeBags.length; j++) {
          Object bag = bags.elementAt(j);
          safeBags[j] = (bag instanceof PKCS12CertBag)
              ? new PKCS12SafeBagBuilder(((PKCS12CertBag) bag).cert.cert).build()
              : new PKCS12SafeBagBuilder(PrivateKeyInfo.getInstance(
                  ((PKCS12ShroudedKeyBag) bag).key.getKey().getEncoded()), encryptor(pass)).build();
        }
        builder.addEncryptedData(encryptor(pass), safeBags);
      }
      out.write(builder.build(new BcPKCS12MacCalculatorBuilder(), pass).getEncoded(ASN1Encoding.DER));
    }
    catch (PKCSException e) {
      throw new IOException(e);
    }
  }

  private static OutputEncryptor encryptor(char[] pass)
  {
    return new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
        CBCBlockCipher.newInstance(new DESedeEngine())).build(pass);
  }

  /** The key and each certificate that the wallet holds. */
  public String toString()
  {
    StringBuffer s = new StringBuffer("PKCS#12 wallet");
    for (int i = 0; i < authSafes.size(); i++) {
      Vector bags = ((PKCS12Safe) authSafes.elementAt(i)).bags;
      s.append("\nSafe ").append(i + 1).append(": ").append(bags.size()).append(" bag(s)");
      for (int j = 0; j < bags.size(); j++)
        s.append("\n  ").append(bags.elementAt(j));
    }
    return s.append('\n').toString();
  }
}
