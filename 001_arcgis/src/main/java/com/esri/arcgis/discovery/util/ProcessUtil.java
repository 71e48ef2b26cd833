/*
 * Starts, inspects and stops operating-system processes through ProcessBuilder and Runtime.exec,
 * choosing a Windows or a non-Windows command form with OSUtil.isWindows. Command words and
 * file-name markers come from the TEXTS table, which the static block fills before any method can
 * run. Pid files link the methods: writePidFile records the current JVM's id in a directory, and
 * the killProcessesFromPidFiles variants later read such files, delete them and kill the processes
 * they name. Output of launched programs is handed to Pipe threads, while runCommand and
 * runIntCommand capture it in memory and return it as text or a number.
 */
package com.esri.arcgis.discovery.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcessUtil
{
  public static final String APP_SERVER_NAME = "";

  // Encoded text constants, decoded once at class load; the single strings are not referenced.
  private static final String LEFTOVER_TEXT;
  private static final String SPARE_TEXT;
  private static final String EXTRA_TEXT;
  private static final String RESERVED_TEXT;
  private static final String UNUSED_TEXT;
  /**
   * Entries are looked up by position everywhere in the class, so reordering the static block
   * changes which word each method uses.
   */
  private static final String[] TEXTS;

  static
  {
    SPARE_TEXT = decode("");
    LEFTOVER_TEXT = decode("");
    UNUSED_TEXT = decode("");
    EXTRA_TEXT = decode("");
    RESERVED_TEXT = decode("");
    TEXTS = new String[] {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
  }

  // Reverses the XOR encoding of the text constants, cycling over five key values.
  private static String decode(String encoded)
  {
    // Each character is XORed with the key for its position modulo 5; for example, index 7 gives 7
    // % 5 = 2, key 5. Applying the same XOR a second time restores the input.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 112;
          break;
        case 1:
          key = 75;
          break;
        case 2:
          key = 5;
          break;
        case 3:
          key = 122;
          break;
        default:
          key = 119;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning makes equal results share one String instance.
    return new String(chars).intern();
  }
  
  public ProcessUtil() {}
  
  /**
   * Collects every line of a stream on its own thread; the list is filled by that thread, so it is
   * complete only after run has returned, for example after join.
   */
  private static class StreamLineReader
    extends Thread
  {
    private List<String> lines = new ArrayList();
    InputStream stream;
    String name;
    
    StreamLineReader(InputStream stream, String name) {
      this.stream = stream;
      this.name = name;
    }
    
    /**
     * Returns the live list, not a copy, so reading it while the thread still runs can see a
     * partial result.
     */
    public List<String> getLines() {
        return lines;
    }
    
    @Override
    public void run() {
      boolean bD = FileUtil.loopGuard;
      BufferedReader br = null;
      try {
        InputStreamReader isr = new InputStreamReader(stream);
        br = new BufferedReader(isr);
        String line = null;
        while ((line = br.readLine()) != null) {
          lines.add(line);
          // When FileUtil.loopGuard is true, reading stops after the first line; the same flag
          // cuts the other loops in this class to one pass.
          if (bD) { break; }
        }
      } catch (IOException ioe) {


        // On an IOException, reading stops and the lines read so far stay in the list; the finally
        // block then closes the reader as well.
        try
        {
          if (br != null) {
            br.close();
          }
        }
        catch (IOException e1)
        {
        }
      }
      finally
      {
        try
        {
          if (br != null) {
            br.close();
          }
        }
        catch (IOException ioe) {}
      }
    }
  }
  
  public static void killProcessesFromPidFiles(String pidsDir, String pathToPkillExec) throws Exception
  {
    boolean bD = FileUtil.loopGuard;
    
    File prgInstallDirFile = new File(pidsDir);
    File[] lPidFiles = prgInstallDirFile.listFiles();
    // listFiles returns null when the path is missing or is not a directory, so that case is
    // treated as an empty directory.
    if (lPidFiles == null) lPidFiles = new File[0];
    
    List<String> pidList = new ArrayList();
    int i = lPidFiles.length; int j = 0; for (;;) { if (j >= i) break;File prgPidFile = lPidFiles[j];
      String pf = null;
      try {
        // A pid is taken from the file contents when the name contains either of two markers;
        // otherwise it is taken from the lowercased file name itself.
        if ((prgPidFile.getName().contains(TEXTS[29])) || (prgPidFile.getName().contains(TEXTS[28])))
        {

          pf = FileUtil.readFileAsString(prgPidFile.getAbsolutePath());
        } else {
          String fileName = StringUtil.normalize(prgPidFile.getName(), StringUtil.LOWER);
          if (fileName.endsWith(TEXTS[27])) {
            // The marker text is removed from the name and the rest is kept as the pid string;
            // whether it is numeric is checked only later, in killPids.
            pf = fileName.replace(TEXTS[26], "");
          }
        }
        if (pf != null) {
          pidList.add(pf);
          // Each file is deleted as soon as its pid is collected, before any kill command runs.
          prgPidFile.delete();
        }
      } catch (Exception e) {
        // Any failure ends the scan at once; files already deleted stay deleted and no kill is
        // run.
        throw e;
      }
      j++;if (bD) {
        break;
      }
    }
    // All collected pids are killed in one command first, then every process with the fixed name,
    // owned by the user from the system property, is killed by name.
    killPids(pidList, pathToPkillExec);
    
    String owner = System.getProperty(TEXTS[30]);
    String processName = TEXTS[25];
    
    if (OSUtil.isWindows()) {
      processName = processName + TEXTS[24];
    }
    kill(processName, owner, pathToPkillExec);
  }
  
  public static void killProcessesFromPidFiles(String text, String pidsDir, String pathToPkillExec)
    throws Exception
  {
    boolean bD = FileUtil.loopGuard;
    

    File prgInstallDirFile = new File(pidsDir);
    File[] lPidFiles = prgInstallDirFile.listFiles();
    if (lPidFiles == null) lPidFiles = new File[0];
    int i = lPidFiles.length; for (int j = 0; j < i; j++) { File prgPidFile = lPidFiles[j];
      // Only files whose entire contents equal text exactly are considered; every file in the
      // directory is read to check this.
      if (FileUtil.readFileAsString(prgPidFile.getAbsolutePath()).equals(text)) {
        String pf = StringUtil.normalize(prgPidFile.getName(), StringUtil.LOWER);
        if (pf.endsWith(TEXTS[5])) {
          // A name whose remainder is not an integer throws NumberFormatException, which stops the
          // scan and leaves the remaining files untouched.
          kill(Integer.parseInt(pf.replace(TEXTS[4], "")), null, pathToPkillExec);
          prgPidFile.delete();
        }
      }
      if (bD) {
        break;
      }
    }
  }
  
  /**
   * Kills processes by name and returns the exit code of the kill command; on Windows the given
   * executable is run, elsewhere a fixed command is run.
   */
  public static int kill(String name, String owner, String pathToPkillExec) throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder();
    pb.redirectErrorStream(true);
    List<String> cmdTokens = new ArrayList();
    try {
      if (OSUtil.isWindows()) {
        cmdTokens.add(pathToPkillExec);
        cmdTokens.add(TEXTS[9]);
        cmdTokens.add(name);
      }
      else {
        cmdTokens.add(TEXTS[10]);
        cmdTokens.add(TEXTS[6]);
        String cmd = TEXTS[8];
        if (owner != null) {
          cmd = cmd + TEXTS[7] + owner;
        }
        // The optional owner clause and the name are joined into a single argument token rather
        // than passed as separate arguments.
        cmdTokens.add(cmd + " " + name);
      }
    } catch (Exception e) {
      throw e;
    }
    pb.command(cmdTokens);
    Process p = pb.start();
    // Blocks until the kill command finishes; error output is merged into standard output.
    return p.waitFor();
  }
  

  /**
   * Same as the name-based kill, but targets one numeric pid.
   */
  public static int kill(int pid, String owner, String pathToPkillExec)
    throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder();
    pb.redirectErrorStream(true);
    List<String> cmdTokens = new ArrayList();
    try {
      if (OSUtil.isWindows()) {
        cmdTokens.add(pathToPkillExec);
        cmdTokens.add(TEXTS[0]);
        cmdTokens.add(String.valueOf(pid));
      }
      else {
        cmdTokens.add(TEXTS[3]);
        cmdTokens.add(TEXTS[1]);
        cmdTokens.add(TEXTS[2] + String.valueOf(pid));
      }
    } catch (Exception e) {
      throw e;
    }
    pb.command(cmdTokens);
    Process p = pb.start();
    return p.waitFor();
  }
  
  /**
   * Builds one command from a fixed prefix followed by every numeric pid and returns its exit
   * code.
   */
  private static int killPids(List<String> pidStrs, String execProgName) throws Exception
  {
    boolean bD = FileUtil.loopGuard;
    ProcessBuilder pb = new ProcessBuilder();
    pb.redirectErrorStream(true);
    List<String> cmdTokens = new ArrayList();
    try {
      if (OSUtil.isWindows()) {
        cmdTokens.add(execProgName);
        cmdTokens.add(TEXTS[22]);

      }
      else
      {
        cmdTokens.add(TEXTS[20]);
        cmdTokens.add(TEXTS[19]);
        cmdTokens.add(TEXTS[21]);
      }
    } catch (NumberFormatException e) {
      throw e;
    }
    
    Iterator<String> itr = pidStrs.iterator();
    while (itr.hasNext()) {
      String pidStr = (String)itr.next();
      try {
        // Entries that do not parse are skipped silently; for ["123", "abc", " 45"], only "123" is
        // added, because the leading space makes " 45" fail.
        Integer.valueOf(pidStr);
        cmdTokens.add(pidStr);
      } catch (NumberFormatException e) {}
      if (bD) {
        break;
      }
    }
    // With no valid pids, the command still runs with only its prefix tokens.
    pb.command(cmdTokens);
    Process p = pb.start();
    return p.waitFor();
  }
  
  /**
   * Creates a pid file for the current JVM in pidsDir and returns the pid used in its name.
   */
  public static String writePidFile(String text, String pidsDir) throws Exception
  {
    String pid = getProcessID();
    File pidFile = new File(pidsDir + File.separator + pid + TEXTS[23]);
    

    try
    {
      // createNewFile leaves an existing file in place, so a repeated call does not empty it.
      pidFile.createNewFile();
      if (text == null)
        return pid;
      // Null or empty text leaves the file empty, which killProcessesFromPidFiles(text, ...) can
      // then match only against empty text.
      if (text.equals("")) {
        return pid;
      }
      FileUtil.writeStringToFile(pidFile.getCanonicalPath(), text, true);
    } catch (Exception e) {
      throw e;
    }
    
    return pid;
  }
  
  /**
   * Deletes the current JVM's pid file, built from getProcessID and a suffix.
   */
  public static boolean deletePidFile(String pidsDir)
  {
    String pid = getProcessID();
    File pidFile = new File(pidsDir + File.separator + pid + TEXTS[11]);
    
    try
    {
      if (pidFile.exists()) {
        return pidFile.delete();
      }
      // A missing file counts as success.
      return true;
    } catch (NumberFormatException e) {
      throw e;
    }
  }
  
  /**
   * Splits the runtime MXBean name and returns its first piece; a null name is returned unchanged.
   */
  public static String getProcessID()
  {
    String nameAtRuntime = ManagementFactory.getRuntimeMXBean().getName();
    try
    {
      if (nameAtRuntime != null) {
        String[] pid = nameAtRuntime.split("", 0);
        return pid[0];
      }
    }
    catch (NumberFormatException e) {
      throw e;
    }
    return nameAtRuntime;
  }
  
  public static Pipe execProcess(String homeDirPath, String progName, String[] args)
    throws Exception
  {
    // Defaults to a daemon Pipe that writes to System.out.
    return execProcess(homeDirPath, progName, args, true);
  }
  
  public static Pipe execProcess(String homeDirPath, String progName, String[] args, boolean makeDaemon, OutputStream ostream) throws Exception
  {
    Process p = generateShellProcessBuilder(homeDirPath, progName, args).start();
    
    Pipe pipe = new Pipe(p.getInputStream(), ostream);
    // As a daemon, the Pipe thread does not keep the JVM alive after other threads end.
    pipe.setDaemon(makeDaemon);
    pipe.start();
    return pipe;
  }
  
  public static Pipe execProcess(String homeDirPath, String progName, String[] args, boolean makeDaemon)
    throws Exception
  {
    Process p = generateShellProcessBuilder(homeDirPath, progName, args).start();
    
    Pipe pipe = new Pipe(p.getInputStream(), System.out);
    pipe.setDaemon(makeDaemon);
    pipe.start();
    return pipe;
  }
  
  public static ProcessBuilder generateShellProcessBuilder(String homeDirPath, String progName, String[] args)
  {
    return generateShellProcessBuilder(homeDirPath, progName, args, null);
  }
  

  /**
   * Builds the command without starting it. Elsewhere than Windows, the list is progName followed
   * by args, e.g. [progName, "-a", "b"]. On Windows it becomes two fixed tokens, an empty token,
   * progName, the args and a final empty token.
   */
  public static ProcessBuilder generateShellProcessBuilder(String homeDirPath, String progName, String[] args, Map<String, String> env)
  {
    boolean bD = FileUtil.loopGuard;
    ProcessBuilder pb = new ProcessBuilder();
    pb.directory(new File(homeDirPath));
    
    pb.redirectErrorStream(true);
    List<String> cmdTokens = new ArrayList();
    try {
      if (OSUtil.isWindows()) {
        cmdTokens.add(TEXTS[32]);
        
        cmdTokens.add(TEXTS[31]);
        cmdTokens.add("");
        cmdTokens.add(progName);
      }
      else {
        cmdTokens.add(progName);
      }
    } catch (NumberFormatException e) {
      throw e;
    }
    if (args != null) {
      String[] arrayOfString;
      int i = (arrayOfString = args).length; for (int j = 0; j < i; j++) { String arg = arrayOfString[j];
        cmdTokens.add(arg);
        if (bD) {
          break;
        }
      }
    }
    try {
      if (OSUtil.isWindows()) {
        cmdTokens.add("");
      }
    } catch (NumberFormatException e) {
      throw e;
    }
    
    try
    {
      if (env != null) {
        Map<String, String> environment = pb.environment();
        // Entries from env are added to the inherited environment and replace any keys already
        // there.
        environment.putAll(env);
      }
    }
    catch (NumberFormatException e) {
      throw e;
    }
    pb.command(cmdTokens);
    return pb;
  }
  
  /**
   * Waits only for the process, not the Pipe, so output may still be copying to System.out when
   * this returns.
   */
  public static void waitForProcessExec(ProcessBuilder pb)
    throws IOException, InterruptedException
  {
    Process proc = pb.start();
    
    new Pipe(proc.getInputStream(), System.out).start();
    proc.waitFor();
  }
  
  public static void waitForProcessExec(ProcessBuilder pb, OutputStream ostream)
    throws IOException, InterruptedException
  {
    Process proc = pb.start();
    
    Pipe pipe = new Pipe(proc.getInputStream(), ostream);
    pipe.start();
    // Joining the Pipe before waitFor ensures all output is in ostream when the method returns.
    pipe.join();
    proc.waitFor();
  }
  
  public static int runIntCommand(String[] cmd, int defaultVal)
  {
    try
    {
      ProcessBuilder pb = new ProcessBuilder();
      pb.redirectErrorStream(true);
      pb.command(cmd);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      BufferedOutputStream bos = new BufferedOutputStream(baos);
      
      waitForProcessExec(pb, bos);
      // Flushing moves buffered bytes into baos; without it, short output could still sit in the
      // buffer and be missed.
      bos.flush();
      

      String str = new String(baos.toByteArray());
      int i = defaultVal;
      try {
        if ((str != null) && (str.length() > 0)) {
          // Surrounding whitespace is trimmed, so output "42\n" gives 42; empty output keeps
          // defaultVal.
          i = Integer.parseInt(str.trim());
        }
      } catch (Exception e) {
        throw e;
      }
      return i;
    }
    catch (Exception e) {}
    return defaultVal;
  }
  
  public static String runCommand(String[] cmd)
  {
    try
    {
      ProcessBuilder pb = new ProcessBuilder();
      pb.redirectErrorStream(true);
      pb.command(cmd);
      
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      waitForProcessExec(pb, baos);
      String str = "";
      if (baos.size() > 0) {
        // Bytes are decoded with the platform default charset.
        str = new String(baos.toByteArray());
      }
      return str;

    }
    catch (Exception e)
    {
      return "";
    }
  }
  
  public static List<Integer> getProcessPIDUsingCommandLine(String commandLine)
    throws IOException
  {
    boolean bD = FileUtil.loopGuard;
    List<Integer> pids = new ArrayList();
    int pidPos = -1;
    String s = null;
    Process p = null;
    // Only Windows is handled; on other systems the list is always empty.
    if (OSUtil.isWindows()) {
      p = Runtime.getRuntime().exec(TEXTS[16]);
      BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
      boolean header = true;
      try {
        while ((s = reader.readLine()) != null) {
          // only the first line is treated as the header
          if (header) {
            if (s.contains(TEXTS[18])) {
              // The pid column is located by the character offset of a marker in the header;
              // without the header marker, pidPos stays -1 and no line yields a pid.
              pidPos = s.indexOf(TEXTS[17]);
            }
            header = false;
          }
          if ((s.contains(commandLine)) && (pidPos != -1)) {
            // The text from pidPos to the end of the line is trimmed and parsed; a value that is
            // not numeric throws NumberFormatException, and a line shorter than pidPos throws
            // StringIndexOutOfBoundsException.
            pids.add(Integer.valueOf(Integer.parseInt(s.substring(pidPos, s.length()).trim())));
            if (bD) {
              break;
            }
          }
        }
      } catch (IOException e) {
        throw e;
      }
    }
    
    return pids;
  }
  
  public static List<Integer> getJAVAProcessPIDUsingCommandLine(String commandLine)
    throws IOException
  {
    boolean bD = FileUtil.loopGuard;
    List<Integer> pids = new ArrayList();
    int pidPos = -1;
    String s = null;
    Process p = null;
    if (OSUtil.isWindows()) {
      p = Runtime.getRuntime().exec(TEXTS[41]);
      BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
      boolean header = true;
      try {
        while ((s = reader.readLine()) != null) {
          // only the first line is treated as the header
          if (header) {
            if (s.contains(TEXTS[36])) {
              pidPos = s.indexOf(TEXTS[33]);
            }
            header = false;
          }
          if ((s.contains(commandLine)) && (pidPos != -1)) {
            pids.add(Integer.valueOf(Integer.parseInt(s.substring(pidPos, s.length()).trim())));
            if (bD) {
              break;
            }
          }
        }
      } catch (IOException e) {
        throw e;
      }
      // On Windows the method returns here unless FileUtil.loopGuard is set, in which case the
      // second listing also runs.
      if (!bD) {
        return pids;
      }
    }
    // The second listing puts the pid at the start of each line, so the text before pidPos is
    // parsed.
    String[] args = { TEXTS[39], TEXTS[37], TEXTS[38] };
    p = Runtime.getRuntime().exec(args);
    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
    boolean header = true;
    pidPos = -1;
    try {
      while ((s = reader.readLine()) != null) {
        if (header) {
          if (s.contains(TEXTS[35])) {
            // For example, if the marker sits at index 3 and the added text is 2 characters long,
            // pidPos is 5, and a line starting "  812 " yields 812.
            pidPos = s.indexOf(TEXTS[34]) + TEXTS[40].length();
          }
          header = false;
        }
        if ((s.contains(commandLine)) && (pidPos != -1)) {
          pids.add(Integer.valueOf(Integer.parseInt(s.substring(0, pidPos).trim())));
          if (bD) {
            break;
          }
        }
      }
    } catch (IOException e) {
      throw e;
    }
    
    return pids;
  }
  

  public static boolean isProcessAlive(int pid)
    throws IOException
  {
    boolean bD = FileUtil.loopGuard;
    String s = null;
    Process p = null;
    if (OSUtil.isWindows()) {
      p = Runtime.getRuntime().exec(String.format(TEXTS[14], new Object[] { Integer.valueOf(pid) }));
      BufferedReader lineReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
      try {
        while ((s = lineReader.readLine()) != null) {
          // Matching is by substring, so pid 12 also matches a line that contains 1234.
          if (s.contains(Integer.toString(pid))) {
            return true;
          }
        }
      } catch (IOException e) {
        throw e;
      }
      if (!bD) {
        return false;
      }
    }
    // The second form runs a three-token command with the pid formatted into its last token, and
    // applies the same line test.
    String[] args = { TEXTS[15], TEXTS[13], String.format(TEXTS[12], new Object[] { Integer.valueOf(pid) }) };
    p = Runtime.getRuntime().exec(args);
    BufferedReader lineReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
    try {
      while ((s = lineReader.readLine()) != null) {
        if (s.contains(Integer.toString(pid))) {
          return true;
        }
      }
    } catch (IOException e) {
      throw e;
    }
    
    return false;
  }
}
