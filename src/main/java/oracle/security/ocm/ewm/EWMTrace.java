/*
 * Appends trace lines to a file under ORACLE_HOME/ewm/log, and each instance gets its own numbered
 * file name from a static counter. The constructor writes a timestamp line first. trace always
 * writes, while traceDebug writes only when debug mode was requested with the string "true".
 */
package oracle.security.ocm.ewm;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EWMTrace
{
  static int sequence = 0;
  String fileName;
  boolean traceD=false;

  public EWMTrace(String debug) throws EwmInitException
  {
    String fileSeparator = System.getProperty("file.separator");
    String homeProp = System.getProperty("ORACLE_HOME");
    if (homeProp == null) {
      throw(new EwmInitException("ORACLE_HOME is not defined!"));
    }
     
    String traceLoc = homeProp +
                         fileSeparator + "ewm" + fileSeparator + "log" + fileSeparator;

    // The counter is shared by all instances in the JVM, so the first instance writes ewm_0.trc
    // and the next writes ewm_1.trc.
    fileName =  traceLoc + "ewm" + "_" + sequence++ + ".trc";
    if ((debug != null) && (debug.equals("true")))
      traceD = true;
    else 
      traceD = false;
    startTrace();
  }

  public void startTrace() throws EwmInitException
  {
    BufferedWriter writer;
    try {
      writer = new BufferedWriter(new FileWriter(fileName, true));
      Calendar calendar = new GregorianCalendar();
      // MONTH is zero-based, hence the +1; HOUR is the 12-hour value, and an AM_PM of 0 means AM.
      String line = 
             (calendar.get(Calendar.MONTH) + 1) + "/" +
             calendar.get(Calendar.DATE) + "/" +
             calendar.get(Calendar.YEAR) + " " +
             calendar.get(Calendar.HOUR) + ":" +
             calendar.get(Calendar.MINUTE) + ":" +
             calendar.get(Calendar.SECOND) + ":" +
             calendar.get(Calendar.MILLISECOND)
             + (calendar.get(Calendar.AM_PM)==0?"AM":"PM" );
      line += '\r';
      writer.write(line, 0, line.length());
      writer.newLine();
      writer.close();        
    }
    catch(IOException e) {
      throw(new EwmInitException("IO error while writing to trace file " +
            fileName + " " + e));
    }
  }

  public void trace(String traceInfo) {
    BufferedWriter writer;
    String line = traceInfo;
    line += '\r';
    try {
      // The file is opened in append mode and closed again on each call; an IOException is ignored
      // so it does not reach the caller.
      writer = new BufferedWriter(new FileWriter(fileName, true));
      writer.write(line, 0, line.length());
      writer.newLine();
      writer.close();        
    }
    catch(IOException e) {
    }
  }

  public void traceDebug(String traceInfo) {
    if (traceD)
      trace(traceInfo);
  }
}
