/*
 * Checked exception for missing or malformed Ewm configuration values.
 */
package oracle.security.ocm.ewm;

public class EwmInitException extends Exception{
	public EwmInitException(){
	}

		public EwmInitException(String msg){
		super(msg);
	}
};
