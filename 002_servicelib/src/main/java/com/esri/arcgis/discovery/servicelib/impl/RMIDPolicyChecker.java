/*
 * Vets the command an RMI activation daemon is about to launch for an activation group, and
 * accepts it only when it matches executables, classpaths and file URLs fixed when the checker is
 * built. The constructor fills the allow sets and the two expected URLs from platform-specific
 * server context settings, all passed through the same StringUtil normalization. checkExecCommand
 * then tests the exec array, the group's command path and up to three property overrides against
 * them, throwing SecurityException at the first mismatch. All log lines and exception texts come
 * by index from a message table built once in a static block, before any instance exists.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.portal.util.RMIUtil;
import com.esri.arcgis.discovery.util.StringUtil;

import java.rmi.activation.ActivationGroupDesc;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class RMIDPolicyChecker {

   private static final String lookupString;
   private static final String[] messages;

   static {
      // Each entry is passed through decode in array order, so messages[i] always comes from
      // encoded[i]; the table has 21 entries, and the code below reads indices 0 through 20.
      lookupString = decode("");
      String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
      String[] decoded = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
         decoded[i] = decode(encoded[i]);
      }
      messages = decoded;
   }

   // Reverses the XOR obfuscation applied to the string constants.
   private static String decode(String encoded) {
      // Each char is XORed with keyAt of its own position, so position 7 uses 7 % 5 = 2, which
      // gives key 36. Applying the same key twice restores a char, so one routine works both ways.
      // The result is interned, so equal constants share one instance.
      char[] chars = encoded.toCharArray();
      int i = 0;
      do {
         chars[i] = (char) (chars[i] ^ keyAt(i));
         i++;
      } while (i < chars.length);
      return new String(chars).intern();
   }

   /**
    * The key repeats every five positions: indices 0, 5 and 10 get 41, while 1, 6 and 11 get 97.
    */
   private static int keyAt(int index) {
      switch (index % 5) {
         case 0:
            return 41;
         case 1:
            return 97;
         case 2:
            return 36;
         case 3:
            return 41;
         default:
            return 36;
      }
   }

   /**
    * The constructor fills these four fields and nothing changes them afterwards, so one instance
    * can check many commands against the same allow lists.
    */
   private Set<String> executableNames;
   private Set<String> classpaths;
   private String serverImplUrl;
   private String securityPolicyUrl;

   /**
    * The checks run in a fixed order: the exec array, then the command path, then the property
    * overrides. The first failure throws, and later checks are skipped.
    */
   public void checkExecCommand(ActivationGroupDesc desc, String[] exec) throws SecurityException {
      System.out.println(messages[14]);
      try {
         if (!isAllowedCommand(exec))
            throw new SecurityException(messages[15] + Arrays.asList(exec));
      } catch (SecurityException _ex) {
         throw _ex;
      }
      if (exec != null) {
         for (String s : exec) {
         }
      }
      ActivationGroupDesc.CommandEnvironment commandEnvironment = desc.getCommandEnvironment();
      try {
         if (!isAllowedExecutable(commandEnvironment.getCommandPath()))
            throw new SecurityException(messages[5] + commandEnvironment.getCommandPath());
      } catch (SecurityException _ex) {
         throw _ex;
      }
      String[] options = commandEnvironment.getCommandOptions();
      if (options != null) {
         for (String s : options) {
         }
      }
      // When props is null, all three override checks are skipped. When an override's key is
      // missing, that check is skipped, so only overrides that are present must match.
      Properties props = desc.getPropertyOverrides();
      try {
         if (props != null) {
            if (props.containsKey(messages[16])) {
               try {
                  if (!isAllowedClasspath(props.getProperty(messages[6]))) {
                     throw new SecurityException(messages[7] + props.getProperty(messages[19]));
                  }
               } catch (SecurityException _ex) {
                  throw _ex;
               }
            }
            if (props.containsKey(messages[4])) {
               try {
                  if (!isServerImplUrl(props.getProperty(messages[11]))) {
                     throw new SecurityException(messages[8] + props.getProperty(messages[17]));
                  }
               } catch (SecurityException _ex) {
                  throw _ex;
               }
            }
            if (props.containsKey(messages[10])) {
               try {
                  if (!isSecurityPolicyUrl(props.getProperty(messages[13]))) {
                     throw new SecurityException(messages[9] + props.getProperty(messages[18]));
                  }
               } catch (SecurityException _ex) {
                  throw _ex;
               }
            }
         }
      } catch (SecurityException _ex) {
         throw _ex;
      }
      // This log line is reached only when every applicable check has passed.
      System.out.println(messages[12]);
   }

   /**
    * A null array is rejected. Otherwise the array needs at least one element that is an allowed
    * executable and at least one element equal, ignoring case, to messages[20]. Position and other
    * elements don't matter, so {allowed exe, matching flag, anything} passes and {allowed exe}
    * alone fails.
    */
   private boolean isAllowedCommand(String[] exec) {
      try {
         if (exec == null)
            return false;
      } catch (SecurityException _ex) {
         throw _ex;
      }
      boolean logExecutable = false;
      boolean logPropertyName = false;
      for (String cmd : exec) {
         if (isAllowedExecutable(cmd))
            logExecutable = true;
         if (messages[20].equalsIgnoreCase(cmd))
            logPropertyName = true;
      }
      return logExecutable && logPropertyName;
   }

   private boolean isAllowedExecutable(String executable) {
      // The candidate is normalized the same way as the set entries, so the lookup compares like
      // with like.
      executable = StringUtil.normalize(executable, StringUtil.NormalizationType.LOWER);
      return executableNames.contains(executable);
   }

   private boolean isAllowedClasspath(String classpath) {
      classpath = StringUtil.normalize(classpath, StringUtil.NormalizationType.LOWER);
      return classpaths.contains(classpath);
   }

   private boolean isServerImplUrl(String serverImplUrl) {
      // The candidate must equal the single expected URL exactly after normalization; no set of
      // alternatives is kept.
      return this.serverImplUrl.equals(StringUtil.normalize(serverImplUrl, StringUtil.NormalizationType.LOWER));
   }

   private boolean isSecurityPolicyUrl(String securityPolicyUrl) {
      return this.securityPolicyUrl.equals(StringUtil.normalize(securityPolicyUrl, StringUtil.NormalizationType.LOWER));
   }

   /**
    * Windows hosts get the two Windows executable names, and all other hosts get the two Linux
    * ones. Both classpath variants are allowed, built with the flag false and true. Any Throwable
    * from these lookups is logged and rethrown as RuntimeException, so the caller never receives a
    * checker with partly filled lists.
    */
   public RMIDPolicyChecker() {
      executableNames = new HashSet<>();
      classpaths = new HashSet<>();
      serverImplUrl = "";
      securityPolicyUrl = "";
      System.out.println(messages[0]);
      try {
         if (OSUtil.isWindows()) {
            executableNames.add(StringUtil.normalize(ServerContextFactory.ARCSOC_EXE_WIN,
                  StringUtil.NormalizationType.LOWER));
            executableNames.add(StringUtil.normalize(ServerContextFactory.ARCSOC_EXE_WIN_11,
                  StringUtil.NormalizationType.LOWER));
         } else {
            executableNames.add(StringUtil.normalize(ServerContextFactory.ARCSOC_EXE_LINUX,
                  StringUtil.NormalizationType.LOWER));
            executableNames.add(StringUtil.normalize(ServerContextFactory.ARCSOC_EXE_LINUX_11,
                  StringUtil.NormalizationType.LOWER));
         }
         classpaths.add(
               StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(false),
                     StringUtil.NormalizationType.LOWER));
         classpaths.add(
               StringUtil.normalize(ServerContextFactory.buildServerContextClasspath(true),
                     StringUtil.NormalizationType.LOWER));
         serverImplUrl = StringUtil.normalize(ServerContextFactory.getServerImplFileURL(),
               StringUtil.NormalizationType.LOWER);
         securityPolicyUrl =
               StringUtil.normalize(RMIUtil.getArcSOCSecurityPolicyFileURL(PathFinder.getArcGISHomeDir(),
                     PathFinder.getEtcDir(false)),
                     StringUtil.NormalizationType.LOWER);
      } catch (Throwable t) {
         System.out.println(messages[1] + t.getMessage());
         t.printStackTrace();
         throw new RuntimeException(messages[3], t);
      }
      System.out.println(messages[2]);
   }

}
