/*
 * Obtains an end-user wallet from a certificate authority's registration page over SSL. The
 * constructor reads serverHostName, sslPort and raLocation through EWMConfig and builds an
 * EWMConnectionSSL with the module password. getWallet has EWMWallet generate a key pair and
 * PKCS#10 request, and getPKCS7 posts that request to raLocation and cuts the Base64 PKCS#7 out of
 * the reply. The decoded certificates are added to the wallet, which is returned as DER bytes.
 * main drives this sequence from the command line.
 */
package oracle.security.ocm.ewm;

import com.phaos.cert.PKCS7;
import com.phaos.utils.InvalidFormatException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import java.util.Base64;

/* features
EWM offers following features
1. Get enterprise wallet from OCM
2. Certificate revocation (not implemented)
*/
public class Ewm {

	// Ewm connects to CA using SSL
	EWMConnection connectionSSL;
	/**
	 * Created from the EWMDEBUG system property and shared by every method, including main, for
	 * tracing.
	 */
	EWMTrace traceObj;
	String raLocation; // path of ra.jsp

	String password; // password for wallets

	/**
	 * Constructor to instantiate an Ewm for acquiring enterprise wallets
	 * 
	 * @param modulePassword
	 *                Password passed to the SSL connection setup
	 */

	public Ewm(String modulePassword) throws EwmInitException,
			EwmWalletNotFoundException, EwmWalletFormatException,
			EwmInvalidPasswordException, EwmSetupSSLException,
			EwmUnknownException {

		String debugInfo = System.getProperty("EWMDEBUG");
		traceObj = new EWMTrace(debugInfo);
		EWMConfig configFile = new EWMConfig(false, traceObj);
		this.password = modulePassword;

		String serverHostName = configFile.getConfigValue("serverHostName");
				
		String sslPortStr = configFile.getConfigValue("sslPort");
		raLocation = configFile.getConfigValue("raLocation"); 
		
		// All three settings are checked before the port is parsed, so a missing value gets its
		// own message rather than a NumberFormatException from parseInt(null).
		if (serverHostName == null)
			throw new EwmInitException(
					"Missing serverHostName in Ewm configuration file");
		if (sslPortStr == null)
			throw new EwmInitException(
					"Missing sslPort in Ewm configuration file");
		if (raLocation == null)
			throw new EwmInitException(
					"Missing URI/ralocation in Ewm configuration file");

		int sslPort;
		try {
			sslPort = Integer.parseInt(sslPortStr);
		} catch (NumberFormatException e) {
			throw new EwmInitException(
					"sslPort in configuration file has wrong format" + e);
		}

		// The module password, not any user password, goes to the SSL connection; user passwords
		// only protect the wallets generated in getWallet.
		connectionSSL = new EWMConnectionSSL(serverHostName, sslPort,
				password, configFile, traceObj);
	}



	public byte[] getWallet(String userDN, String userPassword)
			throws EwmInvalidDNException, EwmURLNotFoundException,
			EwmConnectionException, EwmUnknownException {

		String pkcs7 = null;
		EWMWallet wallet = null;
		Base64.Decoder d = Base64.getMimeDecoder();

		// The wallet constructor parses userDN into an X500Name, so an InvalidFormatException here
		// is reported as an invalid DN; any other failure becomes EwmUnknownException.
		try {
			wallet = new EWMWallet(userDN, userPassword);
			
			traceObj.traceDebug(
				"Ewm.getWallet - new wallet: \n" + wallet.toString());
		} catch (InvalidFormatException e) {
			throw new EwmInvalidDNException(
					"DN format is incorrect" + e);	
		} catch (Exception e) {
			throw new EwmUnknownException(
					"Unknown exception when creating EWMWallet" + e);
		}

		pkcs7 = getPKCS7(wallet.getCertRequest());
		traceObj.traceDebug(
				"Ewm.getWallet - user pkcs7:\n" + pkcs7);
		// A null PKCS#7 means the RA reply had no certificate marker; null is returned instead of
		// an exception, and main reports it as no certificate.
		if (pkcs7 == null)
			return null;
			
		PKCS7 certs = null;
		try {
			// The MIME decoder skips the line breaks inside the Base64 body; a PKCS#7 that cannot
			// be parsed is reported as a connection error.
			certs = new PKCS7(new ByteArrayInputStream(d
				.decode(pkcs7)));
		} catch (IOException e){
			throw new EwmConnectionException("PKCS7 from CA has wrong format");
		}
		wallet.addCerts(certs.getCertificates());
		traceObj.traceDebug(
				"Ewm.getWallet - user wallet: \n" + wallet.toString());
		// DER of the wallet, now holding the private key and the CA's certificates, protected by
		// userPassword.
		return wallet.toDER();
	}



	/**
	 * Prints a notice and returns null for every input; the parameters are not used.
	 */
	public byte[] getWallet(String processName, String userType, int isAutoLoginEnabled,
			int isAdHoc, int isAdmin) {
		System.out.println("Not implemented yet!");
		return null;
	}

	/**
	 * Prints a notice and returns null for every input; the parameters are not used.
	 */
	public String revoke(byte[] userCert, String userType){
		System.out.println("Not implemented yet!");
		return null;
	}

	// send the PKCS10 request to the RA in SSL mode
	// return base64 pkcs7 from the http response
	public String getPKCS7(String request)throws EwmURLNotFoundException, EwmConnectionException{
	
		// URLEncoder escapes the '+', '/', '=' and CRLF line breaks of the Base64 request (for
		// example '+' becomes %2B), so the request survives form decoding on the RA side.
		String st ="certType=ewmUser" + "&pkcs10Request=" + URLEncoder.encode(request);
		String certBase64 = null;
		String resp = connectionSSL.sendString(st, raLocation);

		// response is in the form of
		// username\r\n\r\n-----BEGIN CERTIFICATE

		int ind = resp.indexOf("CERTIFICATE-----");
		// ind > 0 treats a marker at index 0 like no marker. The body starts 17 characters after
		// ind, which is the 16-character marker plus one more character. For the reply
		// "u\r\n\r\n-----BEGIN CERTIFICATE-----\nAB\n-----END", ind is 16 and the text from 33 up
		// to the END index, "AB\n", is taken.
		if (ind >0){
			// If -----END is absent, indexOf returns -1 and substring throws
			// StringIndexOutOfBoundsException.
			int indEnd = resp.indexOf("-----END");
			certBase64 = resp.substring(ind+17, indEnd);
		}
		else {
			traceObj.trace(
					"No certificate in response to Ewm.getPKCS7");
			return null;
		}
		return certBase64;
	}

	// not implemented
	public String getCertRevoke(String userType, String serialNo){
	return null;
	}


				
	public static void main(String [] args){
		


		// Expects userDN, userPass and ewmPass; each failure prints its exception type and ends
		// the run.
		if (args.length==3){

			String userDN=args[0];
			String userPass=args[1];
			String ewmPass=args[2];


			Ewm ewm= null;
			try {
				ewm=new Ewm(ewmPass);
			}catch (EwmInitException e){
				System.out.println(
						"Catched in newEWM: EwmInitException" 
						+ e 
						);
				return;
			}catch (EwmWalletNotFoundException e){
				System.out.println(
						"Catched in newEWM:EwmWalletNotFoundException " + e
						);
				return;
			}catch (EwmWalletFormatException e){
				System.out.println(
						"Catched in newEWM: EwmWalletFormatException " + e
						);
				return;
			}catch (EwmInvalidPasswordException e){
				System.out.println(
						"Catched in newEWM: EwmInvalidPasswordException " +e
						);
				return;
			}catch (EwmSetupSSLException e){
				System.out.println(
						"Catched in newEWM: EwmSetupSSLException " + e
						);
				return;
			}catch (EwmUnknownException e){
				System.out.println(
						"Catched in newEWM: EwmUnknownException " +e
						);
				return;
			}

			
			System.out.println("\nGetting user wallet...");
			byte [] wallet=null;
			try {
				wallet=ewm.getWallet(userDN, userPass);
			} catch (EwmInvalidDNException e){
				System.out.println(
						"Catched in ewm.getWallet: EwmInvalidDNException " + e
						);
				return;
			}catch (EwmURLNotFoundException e){
				System.out.println(
						"Catched in ewm.getWallet: EwmURLNotFoundException " +e
						);
				return;
			}catch (EwmConnectionException e){
				System.out.println(
						"Catched in ewm.getWallet: EwmConnectionException " + e
						);
				return;
			}catch (EwmUnknownException e){
				System.out.println(
						"Catched in ewm.getWallet: EwmUnknownException " +e
						);
				return;
			}

			// null from getWallet means the RA reply carried no certificate.
			if (wallet == null) {
				System.out.println("\nNo user wallet: no certificate in the CA's answer");
				return;
			}
			System.out.println("\nGetting user wallet DONE");

	// Traces the DER length directly followed by the wallet parsed back with userPass, or by
	// "null" if that parse fails.
	ewm.traceObj.traceDebug(			
					wallet.length+ EWMWallet.toString(userPass,wallet));
		}
		else
			System.err.println("\nUsage: Ewm userDN userPass ewmPass ");		


		
	}
}
