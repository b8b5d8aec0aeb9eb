package oracle.security.ocm.ewm;

import java.net.Socket;

/**
  Handles communication (without SSL) with CA server
 */

public class EWMConnectionSock extends EWMConnection
{
  /**
    Constructor

    @throws Exceptions

   */
  public EWMConnectionSock(String host, int port, EWMTrace trace)
         throws Exception
  {
    // Plain TCP: connect, take both streams, then send HEAD to obtain the cookie. Any failure is
    // traced and rethrown unchanged.
    try {
      traceObj = trace;
      this.hostName = host;
      this.port = port;
      socket = new Socket(hostName, this.port);

      // obtain the input and output streams for talking with the server
      os = socket.getOutputStream();
      is = socket.getInputStream();
  
      responseHeader = getResponseHeader();
  
      cookie = getCookie(responseHeader);
    }
    catch(Exception e) {
      traceObj.trace("Exception in EWMConnectionSock constructor - "+e.toString());
      throw(e);
    }
  }
}
