/*
 * Opens an SSL socket to the CA server and sets up the inherited streams, response header and
 * cookie so that sendString can be used. One constructor trusts a single given certificate. The
 * other loads the private key, trusted CA certificates and certificate chain from the PKCS#12
 * wallet under ORACLE_HOME. Both paths set system and security properties for the whole JVM, run
 * the handshake and take the socket's streams. They then send a HEAD request and keep its
 * Set-Cookie line as the cookie.
 */
package oracle.security.ocm.ewm;

import java.security.Security;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import oracle.security.ssl.OracleSSLCredential;
import oracle.security.ssl.OracleSSLSocketFactory;

/**
  Handles communication over SSL with CA server
 */
public class EWMConnectionSSL extends EWMConnection
{
  OracleSSLCredential cred;
  SSLSocket sslSock;

  public EWMConnectionSSL(String host, int port, String trustedCert,
                          EWMTrace trace) throws EwmSetupSSLException {
    traceObj = trace;
    cred = new OracleSSLCredential();
    try {
      cred.addTrustedCert(trustedCert);
      sslSetup(host, port, cred);
    }
    catch(Exception e) {
      // Any failure, whether adding the certificate or connecting, is reported as
      // EwmSetupSSLException, with the cause appended to the message.
      throw(new EwmSetupSSLException("Failed to connect SSL to CA server" + e));
    }
  }

  /**
    Constructor
    @param password - EWM admin password
    @param config - Config object (e.g. ewm.ora content in properties)
    @throws EwmInvalidPasswordException, EwmWalletFormatException, EwmWalletNotFoundException
    @throws EwmUnknownException for all other exceptions
   */

  public EWMConnectionSSL(String host, int port, String password,
                          EWMConfig config, EWMTrace trace)
         throws EwmInvalidPasswordException, EwmWalletFormatException,
                EwmWalletNotFoundException, EwmUnknownException, EwmSetupSSLException
  {
    traceObj = trace;
    // Wallet errors from EWMPKCS12Util reach the caller as their own exception types; only
    // failures from the socket factory onward become EwmSetupSSLException.
    sslSetup(host, port, password, config);
  }

  private void sslSetup(String host, int port, OracleSSLCredential cred)
                  throws EwmSetupSSLException
  {
    // setup the cert/trust store for SSL
    String propsInfo = "oracle.security.ssl.OracleSSLSocketFactoryImpl";
    // These settings are global to the JVM, so they affect every later SSLSocketFactory.getDefault
    // call, not just this connection.
    System.getProperties().put("SSLSocketFactoryImplClass", propsInfo);
    Security.setProperty("ssl.SocketFactory.provider", propsInfo);
    this.hostName = host;
    this.port = port;
    try {
      OracleSSLSocketFactory sslSF =
          (OracleSSLSocketFactory) SSLSocketFactory.getDefault();
      sslSF.setSSLProtocolVersion(0);

      propsInfo="oracle.security.cert.X509CertificateImpl";
      Security.setProperty("cert.provider.x509v1", propsInfo);
      sslSF.setSSLCredentials(cred);

      sslSock =
                (SSLSocket) ((SocketFactory) sslSF).createSocket(host, port);
      // handshake with server to create SSL session
      sslSock.startHandshake();
 
      // setup IO
      if (os == null)
        os = sslSock.getOutputStream();
      if (is == null)
        is = sslSock.getInputStream();
 
      // The streams must be assigned before this call, because getResponseHeader returns null when
      // either is missing; a null header then gives a null cookie.
      responseHeader = getResponseHeader();
      cookie = getCookie(responseHeader);
    }
    catch(Exception e) {
      throw(new EwmSetupSSLException("Failed to connect SSL to server(no wallet"));
    }
  }

  private void sslSetup(String host, int port, String password, EWMConfig config)
  throws EwmWalletNotFoundException, EwmInvalidPasswordException,
         EwmWalletFormatException, EwmUnknownException, EwmSetupSSLException
  {
    String fileSeparator = System.getProperty("file.separator");
    String homeProp = System.getProperty("ORACLE_HOME");

    // For example, with ORACLE_HOME set to /u01/app and '/' as the separator, the wallet read is
    // /u01/app/ewm/admin/ewallet.p12.
    String walletName =  homeProp+fileSeparator+"ewm"+fileSeparator+"admin"+fileSeparator+
                         "ewallet.p12";

    // setup the cert/trust store for SSL
    String propsInfo = "oracle.security.ssl.OracleSSLSocketFactoryImpl";
    System.getProperties().put("SSLSocketFactoryImplClass", propsInfo);
    Security.setProperty("ssl.SocketFactory.provider", propsInfo);
    this.hostName = host;
    this.port = port;

    // check private key
    if (cred == null) {
      cred = new OracleSSLCredential();
      // The same password opens the wallet and, passed on to setPKCS12Wallet, makes the private
      // key go into the credential as encrypted PKCS#8.
      EWMPKCS12Util util = new EWMPKCS12Util(walletName, password, traceObj);
      if (cred != null) {
        util.setPKCS12Wallet(cred, password);
      }
    }

    try {
      OracleSSLSocketFactory sslSF =
          (OracleSSLSocketFactory) SSLSocketFactory.getDefault();
      sslSF.setSSLProtocolVersion(0);

      propsInfo="oracle.security.cert.X509CertificateImpl";
      Security.setProperty("cert.provider.x509v1", propsInfo);
      sslSF.setSSLCredentials(cred);
  
      sslSock = (SSLSocket) ((SocketFactory) sslSF).createSocket(host, port);

      // handshake with server to create SSL session
      sslSock.startHandshake();
  
      // setup IO
      if (os == null)
        os = sslSock.getOutputStream();
      if (is == null)
        is = sslSock.getInputStream();
  
      responseHeader = getResponseHeader();
  
      cookie = getCookie(responseHeader);
    }
    catch(Exception e) {
      throw(new EwmSetupSSLException("Faile to connect SSL to server(with wallet)"));
    }
  }
}
