/*
 * Command-line driver that runs EwmSetup.main, Ewm.main or both in turn, choosing by the first
 * argument and passing three arguments to each.
 */
package oracle.security.ocm.ewm;

public class EWMTest {

  public static void main(String[] arg) {
 
    String adminPassword = null;
    String caUrl = null;

    String ewmDN = null;
    String userDN = null;
    String userPassword = null;
    String ewmPassword = null;

    if (arg.length < 1) {
      usage();
      return;
    }

    String mode = arg[0];
    try {
      if (mode.equals("ewmwallet")) {
         // Exactly four arguments are needed here and for userwallet, and six for all; any other
         // count only prints the usage text.
         if (arg.length == 4) {
           ewmDN = arg[1];
           adminPassword = arg[2];
           caUrl = arg[3];
    
           String[] argv = new String[3];
           argv[0] = ewmDN;
           argv[1] = adminPassword;
           argv[2] = caUrl;
           EwmSetup.main(argv);
         }
         else usage();
       }
       else if (mode.equals("userwallet")) {
         if (arg.length == 4) {
           userDN = arg[1];
           userPassword = arg[2];
           ewmPassword = arg[3];
    
           String[] argv = new String[3];
           argv[0] = userDN;
           argv[1] = userPassword;
           argv[2] = ewmPassword;
           Ewm.main(argv);
         }
         else usage();
       }
       else if (mode.equals("all")){
         if (arg.length == 6) {
           ewmDN = arg[1];
           adminPassword = arg[2];
           caUrl = arg[3];
           userDN = arg[4];
           userPassword = arg[5];
           // In all mode the EWM password is arg[2], the same admin password passed to
           // EwmSetup.main; a fresh array is built for each call.
           ewmPassword = arg[2];
    
           String[] argv = new String[3];
           argv[0] = ewmDN;
           argv[1] = adminPassword;
           argv[2] = caUrl;
           EwmSetup.main(argv);
    
           argv = new String[3];
           argv[0] = userDN;
           argv[1] = userPassword;
           argv[2] = ewmPassword;
           Ewm.main(argv);
         }
         else usage();
       }
       else {
         usage();
       }
    }
    catch(Exception e) {
      // An exception from either step ends the run with only its text printed to standard error;
      // in all mode a setup failure skips the user step.
      System.err.println(e.toString());
    }
  }

  public static void usage() {
    System.err.println("Usage: java [-DORACLE_HOME=...] EWMTest " +
          "{ewmwallet ewmDN ewmPass caUrl} | \n {userwallet userDN userPass ewmPass}"
          +" | {all  ewmDN ewmPass caUrl userDN userPass}");
  }
}
