/*
 * Checked exception with an optional message; declared by the Ewm constructor.
 */
package oracle.security.ocm.ewm;

/** Exceptions
  */

public class EwmInvalidPasswordException extends Exception{
	public EwmInvalidPasswordException(){
	}

		public EwmInvalidPasswordException (String msg) {
		super(msg);
	}
};
