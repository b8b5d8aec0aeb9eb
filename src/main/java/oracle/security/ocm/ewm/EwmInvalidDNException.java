/*
 * Checked exception Ewm.getWallet throws when the user DN cannot be parsed.
 */
package oracle.security.ocm.ewm;

/** Exceptions
  */

public class EwmInvalidDNException extends Exception{
	public EwmInvalidDNException(){
	}

		public EwmInvalidDNException(String msg){
		super(msg);
	}
};
