/*
 * Checked exception Ewm uses to wrap unexpected failures while creating a wallet.
 */
package oracle.security.ocm.ewm;

public class EwmUnknownException extends Exception{
	public EwmUnknownException(){
	}

		public EwmUnknownException(String msg){
		super(msg);
	}
};
