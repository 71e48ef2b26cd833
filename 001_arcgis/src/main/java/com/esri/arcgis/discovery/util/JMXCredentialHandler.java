package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Properties;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

/**
 * Credentials of the JMX connector, kept in one credentials file in the etc directory that the first user makes.
 * On the server side this is the connector server's authenticator; on the client side getCredentials() gives
 * what the client sends.
 */
public class JMXCredentialHandler implements JMXAuthenticator
{
  private static final String CREDENTIALS_FILE = "jmx.credentials";
  private static final String USER_KEY = "user";
  private static final String PASSWORD_KEY = "password";
  private static final String USER = "jmx";
  private static final long LOCK_TIMEOUT_MILLIS = 60 * 1000;

  private final boolean serverSide;
  private final String user;
  private final String password;

  public JMXCredentialHandler(final boolean serverSide, final String etcDir) throws IOException
  {
    this.serverSide = serverSide;
    final Properties props = readOrCreate(new File(etcDir, CREDENTIALS_FILE));
    this.user = props.getProperty(USER_KEY);
    this.password = props.getProperty(PASSWORD_KEY);
  }

  // What a client sends: user name and password
  public String[] getCredentials()
  {
    return new String[] { user, password };
  }

  @Override
  public Subject authenticate(final Object credentials)
  {
    if (!serverSide)
      throw new SecurityException("Client-side credential handler cannot authenticate");

    if (!(credentials instanceof String[]) || ((String[]) credentials).length != 2)
      throw new SecurityException("Credentials must be a user name and a password");

    final String[] pair = (String[]) credentials;
    if (!user.equals(pair[0]) || pair[1] == null
        || !MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8), pair[1].getBytes(StandardCharsets.UTF_8)))
      throw new SecurityException("Invalid credentials");

    return new Subject(true, Collections.singleton(new JMXPrincipal(user)), Collections.emptySet(), Collections.emptySet());
  }

  // Reads the credentials file, making it first when there is none (under its lock, so all users see one file)
  private static Properties readOrCreate(final File file) throws IOException
  {
    final FSLock lock = FSLockManager.writeLock(file.getPath(), LOCK_TIMEOUT_MILLIS);
    if (lock == null)
      throw new IOException("Timed out waiting for the lock of " + file);

    try
    {
      final Properties props = new Properties();
      if (file.exists())
      {
        try (InputStream in = new FileInputStream(file))
        {
          props.load(in);
        }
      }
      else
      {
        final byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        props.setProperty(USER_KEY, USER);
        props.setProperty(PASSWORD_KEY, java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
        try (OutputStream out = new FileOutputStream(file))
        {
          props.store(out, null);
        }
      }
      return props;
    }
    finally
    {
      lock.release();
    }
  }
}
