/*
 * Checked exception with an optional message; declared by Ewm.getWallet and getPKCS7.
 */
package oracle.security.ocm.ewm;

/** Exceptions
  */

public class EwmURLNotFoundException extends Exception {
	public EwmURLNotFoundException(){
	}

		public EwmURLNotFoundException(String msg){
		super(msg);
	}
};
