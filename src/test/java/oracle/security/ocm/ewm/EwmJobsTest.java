/*
 * Runs the EWM jobs end to end through EWMTest.main, Ewm and EwmSetup against one CAServer that
 * the whole class shares, then checks what was printed, the wallet and ewm.ora written under
 * ORACLE_HOME, and the numbered trace files. Each test gets a fresh temporary home with ewm/admin
 * and ewm/log, and ORACLE_HOME is pointed at it, because the classes under test find their files
 * through that process-wide property. Tests that need an existing EWM wallet call setupEwm first.
 * The error tests pin which Ewm exception type each failing input gives.
 */
package oracle.security.ocm.ewm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.phaos.cert.KeyPairPKCS12;
import com.phaos.cert.X509;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.CAServer;

/** The jobs of shared/JOBS.md and their error paths, against the stand-in CA on ports 80 and 443. */
class EwmJobsTest
{
  /**
   * The CA's own subject and issuer as printed by X500Name.toString; assertIssued compares text,
   * so this must match that printed form exactly, with no space after the comma.
   */
  static final String CA = "CN=Stand-in CA,O=Example";
  static final String EWM_DN = "CN=ewm,O=Example";
  /**
   * Static so that one server answers every test; it is started once before all tests and stopped
   * after them.
   */
  static CAServer ca;

  @TempDir
  Path home;

  @BeforeAll
  static void startCA() throws Exception
  {
    ca = new CAServer(80, 443);
  }

  @AfterAll
  static void stopCA() throws Exception
  {
    ca.stop();
  }

  @BeforeEach
  void oracleHome() throws Exception
  {
    // The trace folder must exist too: configErrorsAreInitErrors shows that a home without one
    // makes the Ewm constructor fail.
    Files.createDirectories(home.resolve("ewm/admin"));
    Files.createDirectories(home.resolve("ewm/log"));
    System.setProperty("ORACLE_HOME", home.toString());
  }

  @AfterEach
  void noDebug()
  {
    // Cleared after each test so that a test that fails before clearing it cannot leave debug
    // tracing on for later tests.
    System.clearProperty("EWMDEBUG");
  }

  /** Runs a program and returns what it printed on stdout and stderr. */
  static String run(Runnable program)
  {
    // Both streams go into one buffer, so anything printed on stdout and stderr keeps the order in
    // which it was written; autoflush makes each println reach the buffer at once.
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    System.setErr(new PrintStream(printed, true));
    try {
      program.run();
    }
    finally {
      // Restored in finally so that an exception from the program does not leave later output
      // captured; the exception still propagates, and the captured text is then lost.
      System.setOut(out);
      System.setErr(err);
    }
    return printed.toString();
  }

  static Vector certs(byte[] wallet, String password) throws Exception
  {
    KeyPairPKCS12 p12 = new KeyPairPKCS12(password, new ByteArrayInputStream(wallet));
    // A wallet without a readable private key fails here, before its chain is looked at.
    assertNotNull(p12.getPrivateKey());
    return p12.getCertificateChain();
  }

  /** Asserts that the wallet holds subject's certificate issued by the CA, and the CA's own. */
  static void assertIssued(String subject, Vector certs)
  {
    // Exactly two certificates are expected: the subject's own and the CA's self-signed one, in
    // either order.
    assertEquals(2, certs.size());
    String found = "";
    for (int i = 0; i < certs.size(); i++)
      found += ((X509) certs.elementAt(i)).getSubject() + " by " + ((X509) certs.elementAt(i)).getIssuer() + ";";
    // Each entry ends in ";", so an issuer whose text only begins with CA cannot match.
    assertTrue(found.contains(subject + " by " + CA + ";"), found);
    assertTrue(found.contains(CA + " by " + CA + ";"), found);
  }

  byte[] file(String name) throws Exception
  {
    return Files.readAllBytes(home.resolve("ewm/admin/" + name));
  }

  String trace(int sequence) throws Exception
  {
    // Trace files are named after EWMTrace.sequence; for sequence 7 the path is ewm/log/ewm_7.trc.
    return Files.readString(home.resolve("ewm/log/ewm_" + sequence + ".trc"));
  }

  void setupEwm() throws Exception
  {
    // getWallet sends the request to the CA and writes ewallet.p12 and ewm.ora under ewm/admin,
    // which Ewm later reads.
    new EwmSetup(EWM_DN, "ewmPass", "https://localhost/").getWallet();
  }

  @Test
  void ewmwalletWritesWalletAndConfig() throws Exception
  {
    // The URL names port 8443, yet 443 is expected for sslPort below, so the stored ports are not
    // expected to come from the URL's port.
    String printed = run(() -> EWMTest.main(new String[] {
        "ewmwallet", EWM_DN, "ewmPass", "https://localhost:8443/" }));
    assertTrue(printed.contains("EWM module wallet has been setup"), printed);
    assertIssued(EWM_DN, certs(file("ewallet.p12"), "ewmPass"));
    Properties ora = new Properties();
    ora.load(new FileInputStream(home.resolve("ewm/admin/ewm.ora").toFile()));
    assertEquals("localhost", ora.getProperty("serverHostName"));
    assertEquals("443", ora.getProperty("sslPort"));
    assertEquals("80", ora.getProperty("port"));
    assertEquals("/ra.jsp", ora.getProperty("raLocation"));
    assertEquals("/retrieval.jsp", ora.getProperty("retrievalLocation"));

    Path p12 = home.resolve("ewm/admin/ewallet.p12");
    Files.delete(p12);
    // On Linux, every write to /dev/full fails with "no space left on device", so a second setup
    // through this link must raise IOException rather than report success.
    Files.createSymbolicLink(p12, Path.of("/dev/full"));
    assertThrows(IOException.class, this::setupEwm, "a full disk");
    // Files.delete removes the link itself, not /dev/full.
    Files.delete(p12);
  }

  @Test
  void userwalletReturnsTheUsersWallet() throws Exception
  {
    setupEwm();
    // The userwallet job takes the user's DN, the user's password and the EWM wallet's password,
    // and it needs the EWM wallet written by setupEwm.
    String printed = run(() -> EWMTest.main(new String[] {
        "userwallet", "CN=bob,O=Example", "bobPass", "ewmPass" }));
    assertTrue(printed.contains("Getting user wallet DONE"), printed);

    byte[] wallet = new Ewm("ewmPass").getWallet("CN=alice,O=Example", "alicePass");
    assertIssued("CN=alice,O=Example", certs(wallet, "alicePass"));
  }

  @Test
  void allSetsUpTheEwmThenGetsTheUserWallet() throws Exception
  {
    String printed = run(() -> EWMTest.main(new String[] {
        "all", EWM_DN, "ewmPass", "https://localhost/", "CN=alice,O=Example", "alicePass" }));
    assertTrue(printed.indexOf("EWM module wallet has been setup") >= 0, printed);
    // A missing message gives -1 from indexOf, which fails this comparison, so the check also
    // requires both messages to be present, with setup printed first.
    assertTrue(printed.indexOf("Getting user wallet DONE")
               > printed.indexOf("EWM module wallet has been setup"), printed);
    assertIssued(EWM_DN, certs(file("ewallet.p12"), "ewmPass"));
  }

  @Test
  void debugTraceHoldsRequestsAnswersAndWallets() throws Exception
  {
    // sequence is the number that the next trace will take, so the setup step writes trace first,
    // the user step first + 1 and the plain Ewm below first + 2.
    int first = EWMTrace.sequence;
    System.setProperty("EWMDEBUG", "true");
    run(() -> EWMTest.main(new String[] {
        "all", EWM_DN, "ewmPass", "https://localhost/", "CN=alice,O=Example", "alicePass" }));
    String setup = trace(first), user = trace(first + 1);
    assertTrue(setup.contains("Host: localhost:443"), setup);
    // The trace shows the request body with the password replaced by eight asterisks.
    assertTrue(setup.contains("certType=ewm&DN=" + EWM_DN + "&password=********"), setup);
    assertTrue(setup.contains("Certificate: subject " + EWM_DN + ", issuer " + CA), setup);
    assertTrue(user.contains("certType=ewmUser&pkcs10Request="), user);
    assertTrue(user.contains("Certificate: subject CN=alice,O=Example, issuer " + CA), user);
    // This line is the text of a shrouded key bag's toString, so the user's wallet is expected to
    // hold a 2048-bit RSA key.
    assertTrue(user.contains("Private key: RSA, 2048 bits"), user);

    System.clearProperty("EWMDEBUG");
    new Ewm("ewmPass").getWallet("CN=carol,O=Example", "carolPass");
    String plain = trace(first + 2);
    assertTrue(plain.contains("Loaded current config"), plain);
    // Without EWMDEBUG a trace is still written, but it holds no request content.
    assertFalse(plain.contains("Request content"), plain);
  }

  @Test
  void wrongArgumentCountsPrintUsage()
  {
    assertTrue(run(() -> EWMTest.main(new String[0])).contains("Usage: java [-DORACLE_HOME=...] EWMTest"));
    // Two arguments are too few for userwallet, and "other" on the next line is no known job; both
    // print the EWMTest usage.
    assertTrue(run(() -> EWMTest.main(new String[] { "userwallet", "x" })).contains("EWMTest"));
    assertTrue(run(() -> EWMTest.main(new String[] { "other" })).contains("EWMTest"));
    assertTrue(run(() -> Ewm.main(new String[] { "x" })).contains("Usage: Ewm userDN userPass ewmPass"));
    assertTrue(run(() -> EwmSetup.main(new String[0])).contains("Usage: ewm ewmDN ewmPass CaUrl"));
  }

  @Test
  void walletErrorsHaveTheirOwnExceptions() throws Exception
  {
    setupEwm();
    Path p12 = home.resolve("ewm/admin/ewallet.p12");
    byte[] good = Files.readAllBytes(p12);
    // A wrong password is expected to give its own exception, distinct from the format error
    // below.
    assertThrows(EwmInvalidPasswordException.class, () -> new Ewm("wrongPass"));

    byte[] tampered = good.clone();
    tampered[tampered.length - 10] ^= 1;   // a byte of the MAC's salt
    Files.write(p12, tampered);
    // Even with the right password, a wallet whose bytes were altered counts as a format error.
    assertThrows(EwmWalletFormatException.class, () -> new Ewm("ewmPass"));

    Files.writeString(p12, "no wallet");
    assertThrows(EwmWalletFormatException.class, () -> new Ewm("ewmPass"));

    Files.delete(p12);
    // With ewm.ora present but the wallet file gone, the constructor reports the wallet as not
    // found.
    assertThrows(EwmWalletNotFoundException.class, () -> new Ewm("ewmPass"));
  }

  @Test
  void configErrorsAreInitErrors() throws Exception
  {
    // The fresh home has no ewm.ora yet.
    assertThrows(EwmInitException.class, () -> new Ewm("ewmPass"), "no ewm.ora");
    Path ora = home.resolve("ewm/admin/ewm.ora");
    // The first three texts each lack one of serverHostName, sslPort and raLocation; the last has
    // a port that is not a number.
    for (String text : new String[] {
        "sslPort=443\nraLocation=/ra.jsp\n",
        "serverHostName=localhost\nraLocation=/ra.jsp\n",
        "serverHostName=localhost\nsslPort=443\n",
        "serverHostName=localhost\nsslPort=ssl\nraLocation=/ra.jsp\n" }) {
      Files.writeString(ora, text);
      assertThrows(EwmInitException.class, () -> new Ewm("ewmPass"), text);
    }
    // Without ORACLE_HOME both constructors fail before any request is sent.
    System.clearProperty("ORACLE_HOME");
    assertThrows(EwmInitException.class, () -> new Ewm("ewmPass"));
    assertThrows(EwmInitException.class, () -> new EwmSetup(EWM_DN, "ewmPass", "https://localhost/"));
    System.setProperty("ORACLE_HOME", home.resolve("nowhere").toString());
    assertThrows(EwmInitException.class, () -> new Ewm("ewmPass"), "no trace folder");
  }

  @Test
  void requestErrorsAreReported() throws Exception
  {
    // The CAServer does not serve /nope/, so setup must fail, and the assertion after it checks
    // that no wallet file is left behind.
    assertThrows(EwmURLNotFoundException.class,
                 () -> new EwmSetup(EWM_DN, "ewmPass", "https://localhost/nope/").getWallet());
    assertFalse(Files.exists(home.resolve("ewm/admin/ewallet.p12")));

    setupEwm();
    Ewm ewm = new Ewm("ewmPass");
    // "bogus" does not parse as a DN, and the DN error is expected to surface as
    // EwmInvalidDNException.
    assertThrows(EwmInvalidDNException.class, () -> ewm.getWallet("bogus", "pass"));
    assertNull(ewm.getPKCS7("not a request"), "an error answer gives no PKCS#7");
    // sequence - 1 is the most recent trace file, the one opened by this Ewm.
    assertTrue(trace(EWMTrace.sequence - 1).contains("No certificate in response to Ewm.getPKCS7"));

    Vector certs = certs(file("ewallet.p12"), "ewmPass");
    for (int i = 0; i < certs.size(); i++) {
      String cert = Base64.getEncoder().encodeToString(((X509) certs.elementAt(i)).getEncoded());
      // Port 1 has no listener, so the SSL setup fails for each certificate of the chain given as
      // base64 DER.
      assertThrows(EwmSetupSSLException.class,
                   () -> new EWMConnectionSSL("localhost", 1, cert, new EWMTrace(null)), "no CA listening");
    }
  }
}
