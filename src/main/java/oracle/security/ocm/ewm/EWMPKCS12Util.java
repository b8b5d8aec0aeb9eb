package oracle.security.ocm.ewm;

import com.phaos.ASN1.ASN1FormatException;
import com.phaos.ASN1.ASN1ObjectID;
import com.phaos.cert.KeyPairPKCS12;
import com.phaos.cert.X509;
import com.phaos.cert.X509Extension;
import com.phaos.cert.extension.BasicConstraintsExtension;
import com.phaos.crypto.AuthenticationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import oracle.security.ssl.OracleSSLCredential;

import java.util.Base64;

/**
   A utility to read an PKCS#12 wallet
 */
public class EWMPKCS12Util
{
  /**
   * Wallet contents loaded once in the constructor and used by all setters.
   */
  private KeyPairPKCS12 pkcs12;
  Base64.Encoder encoder;  // For debug
  private Vector certChain;
  private String pvKeyPwd;
  private EWMTrace traceObj;

  public EWMPKCS12Util() {}

  /**
   * Open file errors give NotFound. An IOException naming CipherException is taken as a wrong
   * password. ASN1FormatException means bad format. AuthenticationException and a failed verify give
   * a format error. Anything else is Unknown.
   */
  public EWMPKCS12Util( String pkcs12FileName, String password,
                        EWMTrace trace) throws EwmWalletNotFoundException,
                        EwmInvalidPasswordException, EwmWalletFormatException,
                        EwmUnknownException {
    traceObj = trace;

    try {
      try (FileInputStream fin = new FileInputStream(pkcs12FileName)) {
        pkcs12 = new KeyPairPKCS12( password, fin);
      }
      // verify wallet: use PKCS#8 password to verify wallet
      if ( pkcs12.verify() == false ) {
        // throw exception
        throw(new EwmWalletFormatException("failed to verify the wallet"));
      }
      encoder = Base64.getMimeEncoder();
      certChain = pkcs12.getCertificateChain();
    } 
    catch (FileNotFoundException fe) {
      throw(new EwmWalletNotFoundException("Wallet " + pkcs12FileName + " not found"));
    } 
    catch (IOException ioe) {
      // Matched on toString text after its first character, so the exception's own class name
      // comes first.
      if (ioe.toString().indexOf("com.phaos.crypto.CipherException") > 0) {
        throw(new EwmInvalidPasswordException("Cannot open the wallet" +
                                            "(maybe Invalid Ewm admin password)"));
      }
      else if (ioe instanceof ASN1FormatException) {
        throw(new EwmWalletFormatException("Wallet has wrong format!"));
      }
      throw(new EwmUnknownException("Some unknown IO error"));
    }
    catch(AuthenticationException authException) {
      throw(new EwmWalletFormatException("Exception when verifying wallet"));
    }
    catch(EwmWalletFormatException fe) {
      throw(fe);
    }
    catch(Exception e) {
      throw(new EwmUnknownException("Unknown exception in EWMPKCS12Util constructor"));
    }
  }

  public void setPKCS12Wallet(OracleSSLCredential cred)
  {
    // setup:
    //  - pvt key + decrypted Password 
    //  - trusted certs
    //  - cert chain
    setPrivateKey(cred, null);
    setTrustedCert(cred);
    setCertChain(cred, consCertChain());
  }

  public void setPKCS12Wallet(OracleSSLCredential cred, String p8Password)
  {
    // setup:
    //  - pvt key + encrypted Password
    //  - trusted certs
    //  - cert chain
    setPrivateKey(cred, p8Password);
    setTrustedCert(cred);
    setCertChain(cred, consCertChain());
  }

  /**
   * With a password the PKCS#8 key is set with that password; without one the plain key is set
   * with null.
   */
  public void setPrivateKey(OracleSSLCredential cred, String p8Password)
  {
      if (p8Password != null) {
        cred.setPrivateKey(
              pkcs12.getPrivateKeyPKCS8().getKey().getEncoded(),
              p8Password);
      } else {
        cred.setPrivateKey(pkcs12.getPrivateKey().getEncoded(), null);
      }
  }

  /**
   * Example: [leaf, intermediate, root] is added as root, intermediate, leaf.
   */
  public void setCertChain(OracleSSLCredential cred, Vector cvec) {
    // add the chain in reverse order, from the top CA down to the leaf
    for (int i=cvec.size(); i>0; i--)
      cred.addCertChain(((X509)cvec.elementAt(i-1)).getEncoded());
  }

  /**
   * Returns a leaf-first chain. It starts with the first cert not marked CA, then adds, in wallet
   * order, each CA cert whose subject equals the current last cert's issuer (ignoring case). Order
   * matters. Example: wallet [root, leaf, inter] gives [leaf, inter]; root was passed before inter
   * was added.
   */
  public Vector consCertChain() {
    Vector rvec=new Vector();
    X509 a;
    X509 last = null;
    X509Extension e = new BasicConstraintsExtension();
    ASN1ObjectID basic = e.getType();
    // get the leaf cert from wallet
    Enumeration i = certChain.elements();
    while (i.hasMoreElements()){
      a=((X509)i.nextElement());
      e = a.getExtension(basic);
      if ((e == null) || (((BasicConstraintsExtension)e).getCA())==false){
        rvec.addElement(a);
        last = a;
        break;
      }
    }
 
    // append each CA cert that issued the last cert added to the chain
    Enumeration j = certChain.elements();
    while (j.hasMoreElements()) {
      a=(X509)j.nextElement();
      e = a.getExtension(basic);
      if ((e != null) && (((BasicConstraintsExtension)e).getCA())==true) {
        if (last.getIssuer().toString().equalsIgnoreCase(a.getSubject().toString()) == true) {
          rvec.addElement(a);
          last = a;
        }
      }
    }
    return rvec;
  }

  /**
   * Every cert marked CA is trusted. Certs without the extension are never added.
   */
  public void setTrustedCert(OracleSSLCredential cred)
  {
    X509 a;
    X509Extension e;
    // search through cert chain from wallet to find the Trusted CA cert
    Enumeration i = certChain.elements();
    ASN1ObjectID basic = (new BasicConstraintsExtension()).getType();
    while (i.hasMoreElements()) {
      a=(X509)i.nextElement();
      e = a.getExtension(basic);
      if (e != null) { // BasicConstraintExtension is available
        if (((BasicConstraintsExtension)e).getCA()==true) {
          cred.addTrustedCert(a.getEncoded());
        }
      }
    }
  }
}
