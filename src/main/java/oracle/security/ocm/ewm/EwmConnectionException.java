/*
 * Checked exception; Ewm throws it for an unparsable PKCS#7 reply.
 */
package oracle.security.ocm.ewm;

/** Exceptions
  */

public class EwmConnectionException extends Exception {
	public EwmConnectionException(){
	}

		public EwmConnectionException (String msg) {
		super(msg);
	}
};
