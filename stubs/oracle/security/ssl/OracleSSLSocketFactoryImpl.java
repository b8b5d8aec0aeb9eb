// Stand-in for the SSL library's socket factory: the JDK's TLS sockets, built from the credential set
// last. The JDK creates it from the security property ssl.SocketFactory.provider.
package oracle.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;

public class OracleSSLSocketFactoryImpl extends SSLSocketFactory implements OracleSSLSocketFactory
{
  private SSLSocketFactory factory;

  /**
   * The stand-in always speaks TLS 1.2, the version in which an older wallet's 512-bit key can
   * still sign; 0, the version the callers ask for, leaves the choice to the factory.
   */
  public void setSSLProtocolVersion(int version)
  {
  }

  public void setSSLCredentials(OracleSSLCredential credential)
         throws GeneralSecurityException, IOException
  {
    factory = credential.createContext().getSocketFactory();
  }

  private SSLSocketFactory factory()
  {
    if (factory == null)
      throw new IllegalStateException("No SSL credentials set");
    return factory;
  }

  public Socket createSocket(String host, int port) throws IOException
  {
    return factory().createSocket(host, port);
  }

  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
         throws IOException
  {
    return factory().createSocket(host, port, localHost, localPort);
  }

  public Socket createSocket(InetAddress host, int port) throws IOException
  {
    return factory().createSocket(host, port);
  }

  public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort)
         throws IOException
  {
    return factory().createSocket(host, port, localHost, localPort);
  }

  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
         throws IOException
  {
    return factory().createSocket(socket, host, port, autoClose);
  }

  public String[] getDefaultCipherSuites()
  {
    return factory().getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites()
  {
    return factory().getSupportedCipherSuites();
  }
}
