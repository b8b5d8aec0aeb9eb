/*
 * Checked exception with an optional message; declared by the Ewm constructor.
 */
package oracle.security.ocm.ewm;

public class EwmWalletFormatException extends Exception{
	public EwmWalletFormatException(){
	}

		public EwmWalletFormatException(String msg){
		super(msg);
	}
};
