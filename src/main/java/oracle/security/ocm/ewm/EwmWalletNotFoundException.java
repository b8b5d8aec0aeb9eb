/*
 * Checked exception with an optional message; declared by the Ewm constructor.
 */
package oracle.security.ocm.ewm;

public class EwmWalletNotFoundException extends Exception{
	public EwmWalletNotFoundException(){
	}

		public EwmWalletNotFoundException(String msg){
		super(msg);
	}

};
