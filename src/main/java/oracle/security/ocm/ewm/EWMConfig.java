package oracle.security.ocm.ewm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Holds the ewm.ora settings as Properties. The file path is always ORACLE_HOME/ewm/admin/ewm.ora.
 */
public class EWMConfig
{
  String  configFile;             // Fullpath for config file
  EWMTrace traceObj;              // Trace Object
  Properties prop;

  public EWMConfig(boolean create, EWMTrace trace) throws EwmInitException
  {
    // Load the current config file if the create mode is false
    // Throw exception if can not read the config file
    this.traceObj = trace;
    String fileSeparator = System.getProperty("file.separator");
    String homeProp = System.getProperty("ORACLE_HOME");
    if (homeProp == null) {
      throw(new EwmInitException("ORACLE_HOME is not defined!"));
    }
      
        // Example: with ORACLE_HOME "/u01/app" and "/" as separator this is
        // /u01/app/ewm/admin/ewm.ora.
        configFile = homeProp +
                 fileSeparator + "ewm" 
                 + fileSeparator + "admin" 
                 + fileSeparator + "ewm.ora";

    // In create mode the set stays empty until setConfigItem fills it and store writes it.
    prop = new Properties();
    // Load the current ewm.ora
    if (!create) {
      try {
         try (FileInputStream in = new FileInputStream(configFile)) {
           prop.load(in);
         }
      }
      catch(Exception e) {
        throw(new EwmInitException("Failed to read current configuration file" +
                e));
      }
      traceObj.trace("\nLoaded current config " + configFile);
    }
    else {
       traceObj.trace("\nCreating new config " + configFile);
    }
  }

  public void setConfigItem(String key, String value)
  {
    // A null key is ignored.
    if (key != null) {
      if(prop.get(key) != null) {
        prop.remove(key);
      }
      try {
        // The existing key is removed first, so if put throws and is swallowed, the key ends up
        // absent.
        prop.put(key, value);
      }
      catch(Exception e) {
      }
    }
  }

  public void removeConfigItem(String key)
  {
    prop.remove(key);
  }

  public String getConfigValue(String key)
  {
    return (String)prop.get(key);
    
  }


  public void store() throws EwmInitException
  {
    // save the current config file with the current Properties values
    // Throw exception if can not write
    try {
      // Writes every current entry, replacing the file, under a comment header.
      try (FileOutputStream out = new FileOutputStream(configFile)) {
        prop.store(out, "EWM configuration" );
      }
    }
    catch(Exception e) {
       traceObj.trace("\nException in EWMConfig.getConfigValue:" + e.toString());
       throw(new EwmInitException("Failed to save Ewm configuration file" +
               e));
    }
  }

}
