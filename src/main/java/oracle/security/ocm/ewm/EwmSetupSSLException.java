/*
 * Checked exception with an optional message; declared by the Ewm constructor.
 */
package oracle.security.ocm.ewm;

public class EwmSetupSSLException  extends Exception{
	public EwmSetupSSLException(){
	}

		public EwmSetupSSLException(String msg){
		super(msg);
	}
};
