/*
 * Builds a PKCS#12 wallet that holds a newly generated RSA private key, together with a PKCS#10
 * certificate request for the same key pair under a given DN. The constructor creates both.
 * Callers send the Base64 text from getCertRequest to a CA and add the returned certificates with
 * addCert or addCerts, which put them into the same safe as the key. The finished wallet is then
 * serialized with toDER or output.
 */
package oracle.security.ocm.ewm;

import com.phaos.cert.CertificateRequest;
import com.phaos.cert.PKCS12;
import com.phaos.cert.PKCS12CertBag;
import com.phaos.cert.PKCS12Safe;
import com.phaos.cert.PKCS12ShroudedKeyBag;
import com.phaos.cert.X500Name;
import com.phaos.cert.X509;
import com.phaos.crypto.KeyPair;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.crypto.RSAKeyPairGenerator;
import com.phaos.crypto.RandomBitsSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import java.util.Base64;

public class EWMWallet {
	// this class holds a PKCS12 wallet and its certificate request
	private PKCS12 pkcs12; // Wallet
	private CertificateRequest certRequest; // Certificate request for the generated key pair
	/**
	 * RSA modulus size in bits; it is not final, so a change affects only wallets constructed
	 * after it.
	 */
	static int KEYSIZE = 2048;
	String DN;
	String password;

	public EWMWallet(String DN, String password) {
		this.DN = DN;
		this.password = password;

		// Key generation and the request are made here, so every other method can rely on pkcs12
		// and certRequest already being set.
		createPKCS12();
	}

	public String getDN() {
		return DN;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Generates the key pair and wraps it in a request for DN. The private key is stored as a
	 * shrouded PKCS#8 bag in the one safe added to the password-protected wallet.
	 */
	private void createPKCS12() {

		RSAKeyPairGenerator r = new RSAKeyPairGenerator();
		r.initialize(KEYSIZE, RandomBitsSource.getDefault());
		KeyPair kp = r.generateKeyPair();

		certRequest = new CertificateRequest(new X500Name(DN), kp);

		pkcs12 = new PKCS12();
		pkcs12.setPassword(password);
		PKCS12Safe sf = new PKCS12Safe(pkcs12);

		PrivateKeyPKCS8 pvkcs8 = new PrivateKeyPKCS8(kp.getPrivate());
		sf.addBag(new PKCS12ShroudedKeyBag(sf, pvkcs8));
		pkcs12.addAuthSafe(sf);

	}

	public void addCert(X509 cert) {
		// Element 0 is the safe that createPKCS12 added, so certificates sit beside the private
		// key.
		PKCS12Safe sf = (PKCS12Safe) (pkcs12.getAuthSafes().elementAt(0));
		sf.addBag(new PKCS12CertBag(sf, cert));
	}

	public void addCerts(Vector certs) {
		PKCS12Safe sf = (PKCS12Safe) (pkcs12.getAuthSafes().elementAt(0));
		// Every element must be an X509, otherwise the cast throws ClassCastException; an empty
		// vector adds nothing.
		for (int i = 0; i < certs.size(); i++)
			sf.addBag(new PKCS12CertBag(sf, (X509) certs.elementAt(i)));
	}

	public PKCS12 getWallet() {
		return pkcs12;
	}

	public String getCertRequest() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Any failure is discarded, and the MIME Base64 of whatever bytes were written is
		// returned, which is an empty string if none were; the encoder breaks lines every 76
		// characters with CRLF.
		try {
			certRequest.output(out);
		} catch (Exception x) {
		}
		return Base64.getMimeEncoder().encodeToString(out.toByteArray());
	}

	public void output(OutputStream out) throws IOException {
		pkcs12.output(out);
	}

	public String toString() {
		return pkcs12.toString();
	}

	public static String toString(String password, byte[] pkcs12) {
		PKCS12 wallet = null;
		ByteArrayInputStream in = null;
		// Parses DER bytes with the given password; any exception while parsing yields null.
		try {
			in = new ByteArrayInputStream(pkcs12);
			wallet = new PKCS12(password, in);
		} catch (Exception e) {
			return null;
		}
		return wallet.toString();
	}

	public byte[] toDER() {
		ByteArrayOutputStream out = null;
		// Exceptions are discarded, so the returned bytes may be incomplete or empty.
		try {
			out = new ByteArrayOutputStream();
			pkcs12.output(out);
		} catch (Exception e) {
		}
		return out.toByteArray();
	}


}
