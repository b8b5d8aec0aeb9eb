/*
 * Sets up the module's own wallet against a CA given by URL. The constructor records the host,
 * fixed ports and the ra.jsp and retrieval.jsp paths into an EWMConfig, and computes the wallet
 * file path. getWallet has EWMWallet generate the key and request. getPKCS7Own then fetches the CA
 * certificate over a plain socket through getCACert, and posts DN, password and request over an
 * SSL connection built with that certificate. The returned certificates are added, the wallet file
 * is written, the configuration is stored and DER bytes are returned.
 */
package oracle.security.ocm.ewm;

import com.phaos.cert.PKCS7;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import java.util.Base64;

public class EwmSetup {
	String serverHostName;
	/**
	 * Fixed ports written to the configuration; the port in the constructor's URL is never read.
	 */
	String sslPortStr = "443";
	String portStr    = "80";
	
	String raLocation; 
	String retrievalLocation;

	String walletURL;     // ewallet.p12; ewm own wallet
	EWMTrace traceObj;
	EWMConfig configFile;
	String ewmDN;
	String ewmPass;
	
public EwmSetup(String ewmDN, String ewmPass, String urlStr) 
				throws MalformedURLException, EwmInitException{ // eg: https://ca.example:443/

	this.ewmDN=ewmDN;
	this.ewmPass=ewmPass;		

	String debugInfo = System.getProperty("EWMDEBUG");
	traceObj = new EWMTrace(debugInfo);


	configFile = new EWMConfig(true, traceObj);

	URL url = new URL(urlStr);
	serverHostName= url.getHost();
	configFile.setConfigItem("serverHostName", serverHostName);
	configFile.setConfigItem("sslPort", sslPortStr);
	configFile.setConfigItem ("port", portStr);
	
	String path = url.getFile();
	if (!path.endsWith("/"))
		path = path + "/";

	raLocation = path + "ra.jsp";
	retrievalLocation = path + "retrieval.jsp";
	configFile.setConfigItem ("raLocation", raLocation);
	configFile.setConfigItem ("retrievalLocation", retrievalLocation);

	String fileSep = System.getProperty("file.separator");

	// Built from the ORACLE_HOME system property; if it is unset, concatenation produces a path
	// beginning with "null".
	walletURL = 				
				System.getProperty("ORACLE_HOME")+fileSep+"ewm"+fileSep+
				"admin"+fileSep+"ewallet.p12";	

	} 

public byte []getWallet() throws Exception{
	EWMWallet wallet = null;
	try {

		wallet = new EWMWallet(ewmDN,ewmPass);
		Base64.Decoder d = Base64.getMimeDecoder();
		String pkcs7 = getPKCS7Own(wallet);
		wallet.addCerts(
					new PKCS7(
							new ByteArrayInputStream(
								d.decode(pkcs7)
							)
						).getCertificates());
		traceObj.traceDebug(
			"\nEwmSetup.getWallet: Setup wallet: \n"+
			wallet.toString());
	
		// The file is written only after the certificates are in the wallet, and before
		// configFile.store(), so a failure earlier in this block leaves neither the file nor the
		// configuration stored.
		try (FileOutputStream out = new FileOutputStream(walletURL)) {
			wallet.output(out);
		}
		configFile.store();
	} catch ( Exception e) {
		traceObj.trace(
			"\nException in EwmSetup.getWallet" +e.toString()
			);
		throw e;
	}
	return wallet.toDER(); 
}

private String getCACert() throws Exception{
	// make a plain (non-SSL) socket connection
	String cert=null;
	EWMConnection con_sock = null;
	int portNum;
	try {	
		// The CA certificate is fetched over a plain socket on portStr, before any SSL connection
		// exists that could use it.
		portNum = Integer.parseInt(portStr);
		con_sock = new EWMConnectionSock(serverHostName, portNum, traceObj);

		String resp = con_sock.sendString("client=ewm&command=getCACert&a=b", retrievalLocation);
		// Response is in following format
		// <Error description or username...> CERTIFICATE----Base64from CA--------END"
		int ind = resp.indexOf("CERTIFICATE-----");
		if (ind > 0) {
			int indEnd = resp.indexOf("-----END");
			cert = resp.substring(ind+16, indEnd);
			traceObj.traceDebug(
				"\nEwmSetup.getCACert: CA Cert :\n"+
				cert
				);
			return cert;
			
		} else {
			traceObj.trace(
					"\nError in EwmSetup.getCACert- "+
					resp.substring(Math.max(0, resp.indexOf("Error")))
					);
			throw new Exception("No certificate in response for getCACert");
		}	
	} catch (Exception e) {
			throw e;
	} 
}// getCACert

// send EWM DN, password, request and certType to the RA in SSL mode
// return PKCS7 in http response
private String getPKCS7Own(EWMWallet wallet) throws Exception{
	String certBase64 = null;

	try {
		// getCACert runs first, and its certificate text is passed to EWMConnectionSSL for this
		// connection.
		String cacert = getCACert();
		int sslPort	= Integer.parseInt(sslPortStr);
		
		EWMConnection con_ssl = new EWMConnectionSSL(serverHostName, sslPort, cacert, traceObj);

		// DN, password and the Base64 request are each URL-encoded separately; unlike the user
		// request in Ewm, this body carries the module's DN and password.
		String st = "certType=ewm&DN=" +URLEncoder.encode(wallet.getDN())
				+"&password="+URLEncoder.encode(wallet.getPassword())+"&pkcs10Request=";
		st = st + URLEncoder.encode(wallet.getCertRequest());

		String resp = null;
		// password is masked in the trace
		traceObj.traceDebug(
		
			"\nRequest: \n" + "certType=ewm&DN=" + wallet.getDN()
				+ "&password=********"
			);
		resp = con_ssl.sendString(st, raLocation);

	
	
	
	// Response is in following format
	// <Error description or username...> CERTIFICATE----Base64from CA--------END"

		int ind = resp.indexOf("CERTIFICATE-----");
		if (ind > 0) {
			int indEnd = resp.indexOf("-----END");
			// Same extraction as Ewm.getPKCS7: from 17 characters past the marker's start up to
			// the first -----END.
			certBase64 = resp.substring(ind+17, indEnd);

		} else {
			traceObj.trace(
					"\nError in EwmSetup.getPKCS7Own - "+
					resp.substring(Math.max(0, resp.indexOf("Error")))
					);
			throw new Exception("No certificate in response for getPKCS7Own");
		}

	} catch ( Exception e) {
			throw e;
	}
	return certBase64;
}

public String getDN(){return ewmDN;}
public String getPassword(){return ewmPass;}
public String getWalletUrl(){return walletURL;}



public static void main (String [] args){

   try{
	// Expects ewmDN, ewmPass and the CA URL; any exception, including a malformed URL, is printed
	// to standard error.
	if (args.length==3) {
		String ewmDN =args[0];
		String ewmPass=args[1];
		String CAUrl=args[2];
	

		EwmSetup ewmSetup = new EwmSetup(ewmDN, ewmPass, CAUrl);


		System.out.println("\nGetting EWM module wallet...");
		byte []wallet = ewmSetup.getWallet();
		System.out.println("\nEWM module wallet has been setup");	

	// Traces the DER length followed by the wallet parsed back with ewmPass, or by "null" if that
	// parse fails.
	ewmSetup.traceObj.traceDebug(			
					wallet.length+ EWMWallet.toString(ewmSetup.getPassword(),wallet));

	} else {
		System.err.println("\nUsage: ewm ewmDN ewmPass CaUrl ");
	}

   } catch (Exception e) {
	System.err.println("\nException in EwmSetup - "+ e.toString());
	}

}//main

}
