/*
 * Tests the rules under the jobs one piece at a time: how EWMConnection scans answer bytes for the
 * ENDOCM marker and for error pages, how it takes a cookie from the headers and reads a whole
 * answer in sendString, the exact text of an EWMHTTPRequest, the order of the chain that
 * EWMPKCS12Util.consCertChain builds from a wallet, and how EWMTrace numbers its files and turns
 * debug on. Connections are fed from in-memory streams, so no socket or CA is involved. Each test
 * gets its own ORACLE_HOME with ewm/log and a non-debug trace, and creating that trace takes one
 * sequence number.
 */
package oracle.security.ocm.ewm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.phaos.cert.PKCS7;
import com.phaos.cert.X509;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on: reading and parsing the answers and cookies, the request text, the chain order, the trace. */
class EwmRulesTest
{
  @TempDir
  Path home;

  EWMTrace trace;

  @BeforeEach
  void oracleHome() throws Exception
  {
    Files.createDirectories(home.resolve("ewm/log"));
    System.setProperty("ORACLE_HOME", home.toString());
    // The log folder is created first because an EWMTrace writes its file there.
    trace = new EWMTrace(null);
  }

  @Test
  void gotAllAndGetCookieReadTheAnswers()
  {
    // An anonymous subclass gives a connection without any socket; the fields its methods use are
    // set directly.
    EWMConnection connection = new EWMConnection() {};
    connection.traceObj = trace;
    byte[] answer = "HTTP/1.1 200 OK\r\n\r\nCN=a\r\nENDOCM".getBytes();
    // gotAll gives 1 when the chunk holds the ENDOCM marker, 0 when it does not, and 2 for an
    // error answer such as a 404 or 500 status or a JSP error page.
    assertEquals(1, connection.gotAll(answer, 0, answer.length));
    // The header "HTTP/1.1 200 OK\r\n\r\n" is 19 bytes long, so the ten bytes from offset 19 are
    // "CN=a\r\nENDO", in which the marker is cut.
    assertEquals(0, connection.gotAll(answer, 19, 10), "no marker in this chunk");
    // These last six bytes are exactly "ENDOCM", and 0 is still the expected result.
    assertEquals(0, connection.gotAll(answer, answer.length - 6, 6), "marker at the chunk's start");
    for (String error : new String[] { "HTTP/1.1 404 Not Found\r\n", "HTTP/1.1 500 Error\r\n", "<h1>JSP Error</h1>" })
      assertEquals(2, connection.gotAll(error.getBytes(), 0, error.length()), error);

    // Only the first Set-Cookie header counts, and its value keeps the space after the colon; a
    // plain Cookie header or a null answer gives null.
    assertEquals(" id=ab12", connection.getCookie("HTTP/1.1 200 OK\r\nSet-Cookie: id=ab12\r\nSet-Cookie: x=1\r\n"));
    assertNull(connection.getCookie("HTTP/1.1 200 OK\r\nCookie: id=ab12\r\n"));
    assertNull(connection.getCookie(null));
  }

  @Test
  void sendStringReadsTheWholeAnswerUpToTheMarker()
  {
    EWMConnection connection = new EWMConnection() {};
    connection.traceObj = trace;
    connection.os = new ByteArrayOutputStream();
    String head = "HTTP/1.1 200 OK\r\n\r\n", big = head + "x".repeat(5000) + "ENDOCM";
    // The preemptive timeout makes a read loop that waits forever fail after 20 seconds instead of
    // hanging the build.
    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
      // A SequenceInputStream read returns bytes from only one of its streams, so "END" and "OCM"
      // arrive in separate reads.
      connection.is = new SequenceInputStream(new ByteArrayInputStream((head + "END").getBytes()),
                                              new ByteArrayInputStream("OCM".getBytes()));
      assertEquals(head + "ENDOCM", connection.sendString("a=b", "/ra.jsp"), "marker split across reads");
      connection.is = new ByteArrayInputStream(big.getBytes());
      // The answer is 19 + 5000 + 6 = 5025 bytes long and must come back whole.
      assertEquals(big, connection.sendString("a=b", "/ra.jsp"), "answer over 4096 bytes");
      connection.is = new ByteArrayInputStream((head + "no marker").getBytes());
      // The stream ends before any marker arrives, which must raise an error rather than return
      // the partial answer.
      assertThrows(EwmConnectionException.class, () -> connection.sendString("a=b", "/ra.jsp"), "closed early");
    });
  }

  @Test
  void requestTextHasHeadersCookieAndBody()
  {
    EWMHTTPRequest request = new EWMHTTPRequest("ca.example", 443, "/ra.jsp");
    request.addCookie(" id=1");
    request.addMsgBody("a=b&c=d");
    // Content-length 7 is the length of "a=b&c=d"; the cookie's leading space gives two spaces
    // after "Cookie:", and the text ends with the body, with no CRLF after it.
    assertEquals("POST /ra.jsp HTTP/1.1\r\nUser-Agent: Java1.2.1\r\nHost: ca.example:443\r\n"
                 + "Content-length: 7\r\nAccept: text/html, image/gif, image/jpeg, * \r\n"
                 + "Content-Type: application/x-www-form-urlencoded\r\nConnection: Keep-Alive\r\n"
                 + "Cookie:  id=1\r\n\r\na=b&c=d", request.toString());
  }

  /** Certificates root, leaf and inter (issued by root, inter and root) read through a PKCS#7. */
  static Vector certs(String... order) throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    KeyPair root = generator.generateKeyPair(), inter = generator.generateKeyPair();
    List<X509CertificateHolder> holders = new ArrayList<>();
    for (String name : order) {
      // Every name other than leaf gets cA true; leaf is signed by inter's key and root and inter
      // by root's, so root is self-signed.
      boolean ca = !name.equals("leaf");
      KeyPair signer = name.equals("leaf") ? inter : root;
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
          new X500Name("CN=" + (name.equals("leaf") ? "inter" : "root")), BigInteger.ONE,
          new Date(), new Date(System.currentTimeMillis() + 60000), new X500Name("CN=" + name),
          (name.equals("inter") ? inter : name.equals("root") ? root : generator.generateKeyPair()).getPublic());
      // Marked critical, so readers must honour the cA flag.
      builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
      holders.add(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
    }
    CMSSignedDataGenerator pkcs7 = new CMSSignedDataGenerator();
    pkcs7.addCertificates(new CollectionStore<>(holders));
    // The certificates are wrapped in a certs-only SignedData, DER-length encoded, and read back
    // through PKCS7; the assertion at the start of the loop checks that they come back in the
    // order given.
    return new PKCS7(new ByteArrayInputStream(pkcs7.generate(new CMSAbsentContent()).getEncoded("DL")))
           .getCertificates();
  }

  static String subjects(Vector certs)
  {
    String s = "";
    for (int i = 0; i < certs.size(); i++)
      s += ((X509) certs.elementAt(i)).getSubject() + " ";
    return s.trim();
  }

  @Test
  void certChainStartsAtTheLeafAndFollowsIssuersInWalletOrder() throws Exception
  {
    // Pairs of a wallet order and the chain expected from it: with root stored before leaf the
    // chain stops at CN=inter, and with root stored last it reaches CN=root.
    String[][] cases = { { "root", "leaf", "inter" }, { "CN=leaf CN=inter" },
                         { "leaf", "inter", "root" }, { "CN=leaf CN=inter CN=root" } };
    for (int c = 0; c < cases.length; c += 2) {
      Vector certs = certs(cases[c]);
      // The regular expression turns "root leaf inter" into "CN=root CN=leaf CN=inter".
      assertEquals(String.join(" ", cases[c]).replaceAll("(\\w+)", "CN=$1"), subjects(certs));
      EWMWallet wallet = new EWMWallet("CN=leaf", "pass");
      wallet.addCerts(certs);
      String file = home.resolve("ewallet.p12").toString();
      // Each case overwrites the same ewallet.p12 before it is read back.
      wallet.output(new FileOutputStream(file));
      assertEquals(cases[c + 1][0], subjects(new EWMPKCS12Util(file, "pass", trace).consCertChain()));
    }
  }

  @Test
  void traceFilesAreNumberedAndDebugNeedsExactlyTrue() throws Exception
  {
    // next is the number that the next EWMTrace takes, so the quiet trace is ewm_next and the
    // debug trace is ewm_(next + 1).
    int next = EWMTrace.sequence;
    // The check is case-sensitive: "TRUE" leaves debug output off.
    new EWMTrace("TRUE").traceDebug("hidden");
    EWMTrace debug = new EWMTrace("true");
    debug.traceDebug("shown");
    String quiet = Files.readString(home.resolve("ewm/log/ewm_" + next + ".trc"));
    assertFalse(quiet.contains("hidden"), quiet);
    // A debug line is written with a carriage return after its text.
    assertTrue(Files.readString(home.resolve("ewm/log/ewm_" + (next + 1) + ".trc")).contains("shown\r"));
  }
}
