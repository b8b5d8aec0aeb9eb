/*
 * Holds the parts of one HTTP/1.1 POST to the CA and renders them as request text, adding a Cookie
 * header only when a cookie was set.
 */
package oracle.security.ocm.ewm;

/**
  Encapsulates a request in HTTP format
 */
public class EWMHTTPRequest
{
  String method;
  String uri;
  String protocol;
  String hostName;
  int port;
  String cookie;
  String msgBody;

  public EWMHTTPRequest(String hostName, int port, String uri)
  {
    method = "POST ";
    this.uri = uri;
    protocol = " HTTP/1.1";
    this.hostName = hostName;
    this.port = port;
  }

  public void addCookie(String cookie)
  {
    this.cookie = cookie;
  }

  public void addMsgBody(String msgBody)
  {
    this.msgBody = msgBody;
  }

  public String toString()
  {
    StringBuffer request = new StringBuffer(4096);

    // method ends with a space and protocol starts with one, so the uri "/ca.jsp" gives the line
    // "POST /ca.jsp HTTP/1.1".
    request.append(method+uri+protocol+"\r\n");
    request.append("User-Agent: Java1.2.1\r\n");
    request.append("Host: " + hostName + ":" + port + "\r\n");
    // addMsgBody must be called before this; Content-length is the body's character count.
    request.append("Content-length: " + msgBody.length() + "\r\n");
    request.append("Accept: text/html, image/gif, image/jpeg, * \r\n");
    request.append("Content-Type: application/x-www-form-urlencoded\r\n");
    request.append("Connection: Keep-Alive\r\n");
    if (cookie != null) request.append("Cookie: " + cookie + "\r\n");
    request.append("\r\n" + msgBody);

    return request.toString();
  }

  public byte[] getBytes() {
     return toString().getBytes();
  }
}
