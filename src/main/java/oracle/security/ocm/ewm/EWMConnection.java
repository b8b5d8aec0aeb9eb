package oracle.security.ocm.ewm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.util.Arrays;

/**
  PUBLIC interface to handle communication with CA server
  Subclasses: EWMConnectionSock and EWMConnectionSSL
 */
public abstract class EWMConnection
{
  // setup infomation required for connecting to CA
  String hostName;
  int port;
  /**
   * Set once from the first Set-Cookie seen and sent with every later request.
   */
  String cookie;              // cookie returned from CA
  String responseHeader;      // HTTP response header for HEAD command

  // socket and I/O steams
  protected Socket socket;
  protected OutputStream os;  // I/O steam
  protected InputStream is;   // I/O steam


  EWMTrace traceObj;

  /**
    Send a string to CA and receive a string(response) back
    @param msgBody - headers and a message body
    @param resource - URI of the resource (e.g. a jsp) to post to
    @throws EwmConnectionException if have read/write problem; other exceptions
     are just re-thrown - EwmURLNotFoundException
  */
  public String sendString(String msgBody, String resource)
         throws EwmConnectionException, EwmURLNotFoundException {
    // Subclass constructors set both streams; neither may be null here.
    if ((os == null) || (is == null)) {
      traceObj.trace("\nEWMConnection.sendString: - Connection is not initialized yet" +
                     "(OS or IS is null)");
      throw(new EwmConnectionException("Connection is not initialized yet"));
    }

    EWMHTTPRequest request = new EWMHTTPRequest(hostName, port, resource);
    if (cookie != null) request.addCookie(cookie);
    request.addMsgBody(msgBody);

    traceObj.traceDebug("\nEWMConnection.sendString - Request content: \n" + 
                        request.toString());

    byte[] msgBytes = request.getBytes();
    try {
      os.write(msgBytes, 0, msgBytes.length);
      os.flush();

      // Each read appends at allLen; the buffer doubles when the response fills it.
      byte[] response = new byte[4096];
      int readLen = 0;
      int allLen = 0;
      int gotALL=0;

      // Keeps reading while gotAll returns 0; 1 ends normally and 2 throws.
      do {
        if (allLen == response.length)
          response = Arrays.copyOf(response, response.length * 2);
        readLen = is.read(response, allLen, response.length - allLen);
        if (readLen < 0)
          throw(new IOException("CA closed the connection before the end of the response"));
        if (readLen > 0) {
          // All bytes gathered so far are examined, so a marker split across reads is found.
          gotALL = gotAll(response, 0, allLen + readLen);
          if (gotALL == 2) {
            throw(new EwmURLNotFoundException(
                         "Exception: Resource(URL) not found on CA server"));
          }
          allLen += readLen;
        }
        traceObj.traceDebug("\nEWMConnection.sendString: Current read: "+readLen+
                            " bytes");
      } while (gotALL == 0);

      String allResponse = new String (response, 0, allLen);

      // The first cookie is kept; later responses never replace it.
      if (cookie == null) {
        cookie = getCookie(allResponse);
      }
      traceObj.traceDebug("\nWhole Response: "+allResponse);

      return allResponse;
    }
    catch(EwmURLNotFoundException e) {
      traceObj.trace("Exception: URL not found "+e );
      throw(e);
    }
    catch(IOException e) {
      traceObj.trace("Exception: Error while Read/Rrite with CA " +e);
      throw(new EwmConnectionException("Error while Read/Rrite with CA"));
    }
  }

  /**
   * Returns 1 if the chunk holds "ENDOCM" after its first character; 2 if it starts with an
   * HTTP/1.1 4xx or 5xx status line or holds "JSP Error"; otherwise 0.
   */
  protected int gotAll(byte[] byteArray, int startPosition, int len) {
    String s = new String(byteArray, startPosition, len);
    traceObj.traceDebug("\nEWMConnection.gotAll - Part of Response: \n"+s);
    if (s.indexOf("ENDOCM") > 0) {
      // Normal case
      return 1;
    }
      // The status line only matches when the chunk starts the response.
      if ( s.startsWith("HTTP/1.1 4")  ||  // begining 4xx
           s.startsWith("HTTP/1.1 5") || // begining 5xx
           s.indexOf("JSP Error") > 0 ) { // JSP Error
        // Have an Error
        return 2;
      }
    return 0;
  }


  /**
    parse cookie segment in a HTTP response header

    @return String including the cookie segment please return null is there is
            no cookie in responseHeader - e.g. Cookie: xxxyyyzzz
   */
  protected String getCookie( String responseHeader)
  {
    // get the cookie from responseHeader if availabe
    if (responseHeader == null) {
      traceObj.traceDebug("\nEWMConnection.getCookie - Cookie is null - no response");
      return null;
    }
    try {
      BufferedReader br = new BufferedReader(new StringReader(responseHeader));
      String s;
      // Returns the first Set-Cookie value, or null if there is none.
      while ( (s = br.readLine()) != null) {
        if (s.startsWith("Set-Cookie:")) {
          // 11 is the length of "Set-Cookie:". The leading space is kept, e.g. "Set-Cookie:
          // id=ab12" gives " id=ab12".
          s = s.substring(11);
          traceObj.traceDebug("\nEWMConnection.getCookie - Cookie is : "+s);
          return (s);
        }
      }
    }
    catch(Exception e) {
      traceObj.trace("Exception in EWMConnection.getCookie - " + e.toString());
    }
    return null;
  }

  /**
    sends an HTTP header only request for "/" to initialize cookie

    @return in-coming HTTP reponse header string; return null if no response
   */
  protected String getResponseHeader()
  {
    try {
      StringBuffer request = new StringBuffer(1024);

      // A HEAD request for "/" is used only to get the cookie header.
      request.append("HEAD / HTTP/1.0\r\nAccept: */*\r\nConnection: Keep-Alive\r\n");
      request.append("Host: " + hostName + ":" + port + "\r\n");
      request.append("User-Agent: Java1.2.1\r\n\r\n");

      if ((os != null) && (is!= null)) {
        os.write(request.toString().getBytes());
        byte[] response = new byte[1024];
        // A single read of at most 1024 bytes is taken as the whole header.
        int readCount = is.read(response, 0, response.length);
        if (readCount > 0) {
          return (new String(response, 0, readCount));
        }
        else {
          return null;
        }
      }
      else {
        traceObj.trace("\nEWMConnection.getResponseHeader: Error - Socket is not ready ");
        return null;
      }
    }
    catch(Exception e) {
      traceObj.trace("\nException in EWMConnection.getResponseHeader - " + e.toString());
    }
    return null;
  }
}
