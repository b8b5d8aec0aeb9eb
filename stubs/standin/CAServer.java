// Stand-in for the certificate authority's web front end that EwmSetup and Ewm talk to, which can't
// be had here. It listens on this machine's loopback: plain HTTP on port 80 serves the CA certificate
// (retrieval.jsp), TLS 1.2 on port 443 takes PKCS#10 requests (ra.jsp), checks their signature and
// subject and signs a certificate for them with BouncyCastle. Its CA key lives in memory for as long
// as it runs. Start it with: java -cp target/classes:target/lib/* standin.CAServer
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * The constructor creates the CA key pair before calling issue, because issue signs with that key,
 * so the CA certificate is self-signed. The server's localhost certificate is chained to it, and
 * each listener gets a daemon accept thread that hands every socket to its own daemon serve
 * thread. serve reads requests over one connection in turn, keeping only Content-Length from the
 * headers. answer routes each request by its path and by whether the socket is TLS. A HEAD request
 * gets a fresh session number, and each retrieval or ra reply ends in ENDOCM. ClientTrust accepts
 * a client chain only if its first certificate verifies under the CA key and is in date.
 */
public class CAServer
{
  static final X500Name CA_NAME = new X500Name("CN=Stand-in CA,O=Example");
  static final long DAY = 24L * 60 * 60 * 1000;

  private final KeyPair caKeys;
  private final X509Certificate caCert;
  private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
  private final AtomicLong sessions = new AtomicLong();
  private final ServerSocket plain;
  private final SSLServerSocket ssl;

  public static void main(String[] args) throws Exception
  {
    new CAServer(80, 443);
    System.out.println("Stand-in CA " + CA_NAME + " listening on "
                       + InetAddress.getLoopbackAddress().getHostAddress() + " ports 80 and 443");
    Thread.currentThread().join();
  }

  public CAServer(int port, int sslPort) throws Exception
  {
    caKeys = newKeys();
    caCert = issue(CA_NAME, caKeys.getPublic().getEncoded(), true);
    KeyPair serverKeys = newKeys();
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setKeyEntry("server", serverKeys.getPrivate(), new char[0], new X509Certificate[] {
        issue(new X500Name("CN=localhost,O=Example"), serverKeys.getPublic().getEncoded(), false), caCert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(store, new char[0]);
    SSLContext context = SSLContext.getInstance("TLSv1.2");
    context.init(kmf.getKeyManagers(), new TrustManager[] { new ClientTrust() }, null);

    InetAddress loopback = InetAddress.getLoopbackAddress();
    plain = new ServerSocket(port, 50, loopback);
    ssl = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(sslPort, 50, loopback);
    ssl.setEnabledProtocols(new String[] { "TLSv1.2" });
    ssl.setWantClientAuth(true);
    accept(plain);
    accept(ssl);
  }

  public void stop() throws IOException
  {
    plain.close();
    ssl.close();
  }

  private static KeyPair newKeys() throws GeneralSecurityException
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  /** A certificate signed by the CA key, for the subject's public key (its DER encoding). */
  private X509Certificate issue(X500Name subject, byte[] publicKey, boolean ca) throws Exception
  {
    long now = System.currentTimeMillis();
    X509v3CertificateBuilder builder = new X509v3CertificateBuilder(CA_NAME,
        BigInteger.valueOf(serial.incrementAndGet()), new Date(now - DAY), new Date(now + 365 * DAY),
        subject, SubjectPublicKeyInfo.getInstance(publicKey));
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    return new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
  }

  private static void start(Runnable job)
  {
    Thread thread = new Thread(job);
    thread.setDaemon(true);
    thread.start();
  }

  private void accept(ServerSocket server)
  {
    start(() -> {
      while (!server.isClosed()) {
        try {
          Socket socket = server.accept();
          start(() -> serve(socket));
        }
        catch (IOException e) {
          // closed by stop()
        }
      }
    });
  }

  /** Answers the requests of one connection, which the client keeps open, until it closes. */
  private void serve(Socket socket)
  {
    try (socket) {
      InputStream in = new BufferedInputStream(socket.getInputStream());
      OutputStream out = socket.getOutputStream();
      String requestLine;
      while ((requestLine = readLine(in)) != null) {
        int length = 0;
        String header;
        while ((header = readLine(in)) != null && !header.isEmpty())
          if (header.toLowerCase().startsWith("content-length:"))
            length = Integer.parseInt(header.substring(15).trim());
        String body = new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
        String[] request = requestLine.split(" ");
        String answer = answer(request[0], request.length > 1 ? request[1] : "", body, socket);
        System.out.println(requestLine + " -> " + answer.substring(0, answer.indexOf('\r')));
        out.write(answer.getBytes(StandardCharsets.ISO_8859_1));   // one write, under 4096 bytes
        out.flush();
      }
    }
    catch (IOException e) {
      System.out.println("Connection ended: " + e);
    }
  }

  private static String readLine(InputStream in) throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != '\n') {
      if (c < 0)
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
      if (c != '\r')
        line.write(c);
    }
    return line.toString(StandardCharsets.ISO_8859_1);
  }

  String answer(String method, String path, String body, Socket socket)
  {
    if (method.equals("HEAD"))
      return "HTTP/1.1 200 OK\r\nSet-Cookie: EWMSESSION=" + sessions.incrementAndGet()
             + "\r\nContent-Length: 0\r\n\r\n";
    Map<String, String> form = form(body);
    String text;
    if (path.equals("/retrieval.jsp") && !(socket instanceof SSLSocket))
      text = retrieval(form);
    else if (path.equals("/ra.jsp") && socket instanceof SSLSocket)
      text = ra(form, (SSLSocket) socket);
    else
      return "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n";
    text += "ENDOCM";
    return "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + text.length()
           + "\r\n\r\n" + text;
  }

  private static Map<String, String> form(String body)
  {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        form.put(pair.substring(0, eq),
                 URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return form;
  }

  private String retrieval(Map<String, String> form)
  {
    if (!"getCACert".equals(form.get("command")))
      return "Error: unknown command " + form.get("command") + "\r\n";
    try {
      return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(caCert.getEncoded())
             + "\n-----END CERTIFICATE-----\n";
    }
    catch (CertificateException e) {
      return "Error: " + e + "\r\n";
    }
  }

  /**
   * certType=ewm issues the EWM's own certificate for the DN given; certType=ewmUser issues a user's,
   * only over a session whose client certificate this CA issued (ClientTrust has checked it).
   */
  private String ra(Map<String, String> form, SSLSocket socket)
  {
    try {
      String type = form.get("certType");
      String encoded = form.get("pkcs10Request");
      if (encoded == null)
        return "Error: no pkcs10Request\r\n";
      PKCS10CertificationRequest request =
          new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(encoded));
      if (!request.isSignatureValid(
          new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())))
        return "Error: the PKCS#10 request's signature doesn't verify\r\n";
      if ("ewm".equals(type)) {
        String dn = form.get("DN");
        if (dn == null || !new X500Name(dn).equals(request.getSubject()))
          return "Error: the request's subject is not the DN " + dn + "\r\n";
      }
      else if ("ewmUser".equals(type)) {
        try {
          socket.getSession().getPeerCertificates();
        }
        catch (SSLPeerUnverifiedException e) {
          return "Error: a user's certificate needs the EWM's client certificate\r\n";
        }
      }
      else {
        return "Error: unknown certType " + type + "\r\n";
      }
      X509Certificate cert =
          issue(request.getSubject(), request.getSubjectPublicKeyInfo().getEncoded(), false);
      CMSSignedDataGenerator pkcs7 = new CMSSignedDataGenerator();
      pkcs7.addCertificates(new JcaCertStore(List.of(cert, caCert)));
      return request.getSubject() + "\r\n\r\n-----BEGIN CERTIFICATE-----\n"
             + Base64.getMimeEncoder().encodeToString(pkcs7.generate(new CMSAbsentContent()).getEncoded())
             + "-----END CERTIFICATE-----\n";
    }
    catch (Exception e) {
      return "Error: " + e + "\r\n";
    }
  }

  /** Trusts the client certificates that this CA signed, whatever their key size. */
  private class ClientTrust extends X509ExtendedTrustManager
  {
    public void checkClientTrusted(X509Certificate[] chain, String authType)
           throws CertificateException
    {
      try {
        chain[0].verify(caKeys.getPublic());
        chain[0].checkValidity();
      }
      catch (GeneralSecurityException e) {
        throw new CertificateException("Not issued by this CA: " + chain[0].getSubjectX500Principal(), e);
      }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
           throws CertificateException
    {
      checkClientTrusted(chain, authType);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
           throws CertificateException
    {
      checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
           throws CertificateException
    {
      throw new CertificateException("The CA trusts no servers");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
           throws CertificateException
    {
      checkServerTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
           throws CertificateException
    {
      checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers()
    {
      return new X509Certificate[] { caCert };
    }
  }
}
