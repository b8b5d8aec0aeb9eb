// Stand-in for the SSL library's socket factory interface.
package oracle.security.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface OracleSSLSocketFactory
{
  void setSSLProtocolVersion(int version);

  void setSSLCredentials(OracleSSLCredential credential)
       throws GeneralSecurityException, IOException;
}
