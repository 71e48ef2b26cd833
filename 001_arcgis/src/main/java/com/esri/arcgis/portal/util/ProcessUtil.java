package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.Pipe;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * This is an internal use class intended to provide helper methods for operations related to processes.
 */
public class ProcessUtil
{
  /**
   * Returns the id for this process.
   * @return Process ID or null if cannot be determined.
   */
  static public String getProcessID()
  {
    
    String sID = null;
    String proc = ManagementFactory.getRuntimeMXBean().getName();    
    try {
    if(proc!=null)
    {
         String[]  tokens  =  proc .split ( "", 0);
          sID = tokens[0];  
          
    }
    } catch ( java.lang.NumberFormatException nfe) { throw nfe; }
    return sID;
  }
  
  /** Only create a PID file if there is actually String text to be written to that file.
   * This text could indicate, for instance, the port the process is listening on and the kind of process it is.
   *   A null or zero-length String will not be written to the PID file.
   *
   * @param text
   * @return  the process ID as a String
   */
  static public String writePidFile( String text ) throws Exception
  {
    String processID = getProcessID();
    File f = new File ( pidsDir + File.separator + processID + strings[10] );
    try { 
      f.createNewFile();
      if ( text == null || text.equals("")) return processID;
      FileUtil.writeStringToFile( f.getCanonicalPath(), text, true );
    } catch ( Exception io ) { throw io; }
    return processID;
  }
  /**
   * Delete the process ID file of this process.
   * @return true if the file was deleted or did not exist, false otherwise.
   */
  static public boolean deletePidFile()
  {
    String processID = getProcessID();
    File f = new File ( pidsDir + File.separator + processID + strings[7] );
    try {
      return ( f.exists() ? f.delete() : true );
    } catch ( java.lang.NumberFormatException nfe ) { throw nfe; }
  }

  /**
   * Run an external process putting its output on the passed output stream.
   * The output is copied by a separate thread. The method returns immediately whether the process is done or not.
   * @param homeDirPath The name of the dir from which the program is to run.
   * @param progName The name of the command to run
   * @param args The command arguments as String[]. Null if none.
   * @param makeDaemon If true, the thread copying the output is made a daemon thread.
   * @param ostream The stream receiving the process output.
   * @return {@code Pipe} object.
   * @throws Exception
   */
  static public Pipe execProcess( String homeDirPath, String progName, String[] args, boolean makeDaemon, OutputStream ostream ) throws Exception
  {
      ProcessBuilder pb = generateShellProcessBuilder(homeDirPath, progName, args);
      Process process = pb.start();
      Pipe pipe = new Pipe( process.getInputStream(), ostream );
      pipe.setDaemon( makeDaemon );
      pipe.start();
      return pipe;
  }  
  static public Pipe execProcess( String homeDirPath, String progName, String[] args ) throws Exception
  {
    return execProcess( homeDirPath, progName, args, true );
  }
  /**
   * Runs an external child process directing its output to the stdout of the calling process.
   * The output is copied by a separate thread. The method returns immediately whether the process is done or not.
   * @param homeDirPath The name of the dir from which the program is to run.
   * @param progName The name of the command to run
   * @param args The command arguments as String[]. Null if none.
   * @param makeDaemon If true, the thread copying the output is made a daemon thread.
   * @return {@code Pipe} object.
   * @throws Exception
   */
  static public Pipe execProcess( String homeDirPath, String progName, String[] args, boolean makeDaemon ) throws Exception
  {
      ProcessBuilder pb = generateShellProcessBuilder(homeDirPath, progName, args);
      Process process = pb.start();
      Pipe pipe = new Pipe( process.getInputStream(), System.out );
      pipe.setDaemon( makeDaemon );
      pipe.start();
      return pipe;
  }
  /**
   * Generate a {@code ProcessBuilder} configured to run the passed program from the shell.
   * After this is created, its just one more line of code away from running it using {@code ProcessBuilder.start()} (would return the
   * {@code Process} object).
   * @param homeDirPath The name of the dir from which the program is to run.
   * @param progName The name of the command to run
   * @param args The command arguments as String[]. Null if none.
   * @return A {@code ProcessBuilder} object.
   */
  public static ProcessBuilder generateShellProcessBuilder( String homeDirPath, String progName, String[] args )
  {
    ProcessBuilder pb = new ProcessBuilder();
    pb.directory(new File(homeDirPath));
    pb.redirectErrorStream(true);
    List<String> command = new ArrayList<String>();
    try {
    if ( OSUtil.isWindows() )
    {
      command.add( strings[13] );
      command.add( strings[14] );
      command.add( progName );
    }
    else  command.add( progName );
    } catch (java.lang.NumberFormatException nfe) { throw nfe; }
    
    if ( args != null ) { for ( String arg : args ) command.add( arg ); }
    pb.command( command );
    return pb;
  }
  /**
   * Runs an external process printing its output to the stdout. This is a blocking call.
   * @param pb The properly formatted ProcessBuilder.
   * @throws IOException
   * @throws InterruptedException
   */
  static public void waitForProcessExec( ProcessBuilder pb ) throws IOException, InterruptedException
  {
      Process process = pb.start();
      new Pipe( process.getInputStream(), System.out ).start();
      process.waitFor();
  }
  /**
   * Runs an external process directing its output to the passed {@link java.io.OutputStream}.
   * This is a blocking call; it returns when the process completes.
   * @param pb {@link java.lang.ProcessBuilder}
   * @param ostream {@link java.io.OutputStream}
   * @throws IOException
   * @throws InterruptedException
   */
  static public void waitForProcessExec( ProcessBuilder pb, OutputStream ostream ) throws IOException, InterruptedException
  {
      Process process = pb.start();
      Pipe pipe = new Pipe( process.getInputStream(), ostream );
      pipe.start();
      process.waitFor();
      pipe.join();
  }

  /**
   * Utility method to kill processes. Reads the pid files in the pids directory for process id's,
   * deletes those files and kills the corresponding processes.
   * @throws Exception from {@code FileUtil.readFileAsString()}
   */
  static public void killProcessesFromPidFiles() throws Exception
  {
    String pidsDir = PathFinder.getPidsDir( false );
    File[] fa = new File( pidsDir ).listFiles();
    if ( fa == null ) fa = new File[0];
    List<String> pids = new ArrayList<>();
    for ( File f : fa )
    {
      String pid = null;
      try {
      if (f.getName().contains( strings[28] ) || f.getName().contains( strings[29] ) )
        pid = FileUtil.readFileAsString( f.getAbsolutePath() );
      else
      {
       String name = StringUtil.normalize(f.getName(), StringUtil.LOWER );
       if ( name.endsWith( strings[30] ) )
        pid = name.replace( strings[33],"");
      }
      if ( pid != null )
      {
        pids.add( pid );
        f.delete();
      }
      } catch ( Exception e ) { throw e; }
    }
    killPids ( pids );
    String appPort = System.getProperty( strings[31] );
    String appName = strings[27];
    if ( OSUtil.isWindows() ) appName += strings[32];
    kill ( appName, appPort );
  }
  /**
   * Called by killProcessesFromPidFiles(), this method kills all processes specified in the List.
   * @param pids The List of String process id's.
   */

  static private int killPids( List<String> pids ) throws Exception
  {
    try {
    if ( pids.size() <= 0 ) return 0;
    } catch (java.lang.NumberFormatException nfe) { throw nfe; }

    ProcessBuilder pb = new ProcessBuilder();
    pb.redirectErrorStream( true );
    List<String> command = new ArrayList<String>();
    String pidsToKill = "";
    if ( OSUtil.isWindows() )
    {
      String pkill = PathFinder.getFrameworkDir() + File.separator + strings[23] + File.separator + strings[22];
      command.add(pkill);
      command.add( strings[25] );
    }
    else
    {
      command.add( strings[21] );
      command.add( strings[26] );
      pidsToKill = strings[24];
    }

    for ( String pid : pids)
    {
      // entries that are not numeric are skipped
      try {
      Integer.valueOf(pid);
      if ( OSUtil.isWindows() ) command.add( pid );
      else pidsToKill += " " + pid;
      } catch (java.lang.NumberFormatException nfe) { }
    }
    try {
    if (!OSUtil.isWindows() ) command.add( pidsToKill );
    } catch (java.lang.NumberFormatException nfe) { throw nfe; }
    pb.command( command );
    int ret = pb.start().waitFor();
    return ret;
  }

  /**
   * Attempts to kill the process whose name is passed in.
   *
   * @param name The name of the process
   * @param owner If not null, added to the kill expression; not used on Windows.
   * @return The exit value of the kill command.
   * @throws Exception from {@code ProcessBuilder.start()}
   */
  static public int kill( String name, String owner ) throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder();
    pb.redirectErrorStream( true );
    List<String> command = new ArrayList<String>();
    if ( OSUtil.isWindows() )
    {
      String pkill = PathFinder.getFrameworkDir() + File.separator + strings[3] + File.separator + strings[0];
      command.add( pkill );
      command.add( strings[4] );
      command.add( name );
    }
    else
    {
      command.add( strings[5] );
      command.add( strings[2]);
      String expr = strings[6];
      if (  owner != null ) expr += strings[1] + owner;
      expr += " " + name;
      command.add( expr );
    }
    pb.command( command );
    return pb.start().waitFor();
  }

  static public int kill( int pid, String owner ) throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder();
    pb.redirectErrorStream( true );
    List<String> command = new ArrayList<String>();
    try {
    if ( OSUtil.isWindows() )
    {
      String pkill = PathFinder.getFrameworkDir() + File.separator + strings[19] + File.separator + strings[16];
      command.add( pkill );
      command.add(strings[20]);
      command.add( String.valueOf(pid) );
    }
    else
    {
      command.add( strings[17]);
      command.add( strings[18] );
      String expr = strings[15] + String.valueOf(pid) + "";
      command.add( expr );
    }
    } catch ( Exception e ) { throw e; }
    pb.command( command );
    return pb.start().waitFor();
  }
  /**
   * Utility method to kill processes. Kills the processes whose pid file holds the passed text,
   * then deletes those pid files.
   * @throws Exception from {@code FileUtil.readFileAsString()}
   * @param text The content of the pid files of the processes to kill
   */
  static public void killProcessesFromPidFiles( String text ) throws Exception
  {
    String pidsDir = PathFinder.getPidsDir( false );
    File[] fa = new File( pidsDir ).listFiles();
    if ( fa == null ) fa = new File[0];

    for ( File f : fa )
    {
      String content = FileUtil.readFileAsString( f.getAbsolutePath() );
      if ( content.equals( text ) )
      {
        String fName = StringUtil.normalize( f.getName(), StringUtil.LOWER );
        if ( fName.endsWith( strings[12]) )
        {
            kill( Integer.parseInt( fName.replace( strings[11],"" ) ), null);
            f.delete();
        }
      }
    }
  }

  /**
   * Utility method to run a command line and return a single integer value. If the value returned cannot be converted to an
   * integer return the {@code defaultVal} passed.
   * @param cmd A String array with the command
   * @param defaultVal The value returned when the command fails or its output is not an integer
   * @return The converted value or the default value passed if the conversion cannot be made
   */
  static public int runIntCommand( String[] cmd, int defaultVal )
  {
     try {
         Runtime rt = Runtime.getRuntime();
         Process p = rt.exec( cmd );
         InputStream is = p.getInputStream();
         InputStreamReader isr = new InputStreamReader(is);
         BufferedReader br = new BufferedReader(isr);
         String num_elems = br.readLine();
         p.waitFor();
         br.close();
         return Integer.parseInt( num_elems );
     } catch ( Exception e ) { }
     return defaultVal;
  }

  /**
   * Utility method to run an OS-specific command from the shell. The command must be appropriate to the underlying OS.
   * @param cmd The command to run
   * @return the lines of the shell input_stream and error_stream as a list String, or "" if there were none or the
   *        command failed.
   */
  static public String runCommand( String cmd )
  {
    String ret = "";
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      StreamGobbler errorGobbler  = new StreamGobbler(p.getErrorStream(), strings[8] );
      StreamGobbler outputGobbler = new StreamGobbler(p.getInputStream(), strings[9] );
      errorGobbler.start();
      outputGobbler.start();
      p.waitFor();
      errorGobbler.join();
      outputGobbler.join();
      List<String> lines = outputGobbler.getLines();
      try {
      lines.addAll ( errorGobbler.getLines() );
      ret = ( lines.size() > 0 ? lines.toString() : "" );
      } catch ( Exception e )  { throw e; }
    } catch ( Exception e )
    {
    }
    return ret;
  }

  /*
   * Utility class to drain an InputStream into a list of lines.
   */

  static private class StreamGobbler extends Thread
  {
    InputStream is;
    String streamName;
    private List<String> lines = new ArrayList<String>();

    StreamGobbler( InputStream is, String streamName )
    {
      this.is = is;
      this.streamName = streamName;
    }
    public List<String> getLines()
    {
      return lines;
    }
    @Override
    public void run()
    {
      BufferedReader br = null;
      try
      {
        InputStreamReader isr = new InputStreamReader(is);
        br = new BufferedReader(isr);
        while ( true )
        {
          String line = br.readLine();
          if ( line ==  null ) break;
          lines.add( line );
        }
      }
      catch ( IOException ioe )
      {
      }
      finally
      {
        try {
        if ( br != null ) br.close();
        } catch ( IOException e ) { }
      }
    }
  }

  // Directory holding the pid files
  private static String pidsDir = null;
  public static boolean breakOnFirst = false;
  private static final String[] strings;
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", ""
    };
    String[] s = new String[encoded.length];
    for ( int i = 0; i < encoded.length; i++ ) s[i] = decode( encoded[i] );
    strings = s;
try {
  pidsDir = com.esri.arcgis.discovery.util.PathFinder.getPidsDir( true );
} catch (Exception e) { throw new RuntimeException(e); }
}

  // XORs each char with a five-value rotating key
  private static String decode( String enc )
  {
    char[] chars = enc.toCharArray();
    for ( int i = 0; i < chars.length; i++ )
    {
      int key;
      switch ( i % 5 )
      {
        case 0: key = 55; break;
        case 1: key = 88; break;
        case 2: key = 86; break;
        case 3: key = 109; break;
        default: key = 19; break;
      }
      chars[i] = (char) ( chars[i] ^ key );
    }
    return new String( chars ).intern();
  }

} // end ProcessUtil
