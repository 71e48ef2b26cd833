/*
 * Edits a text file in place while keeping an untouched copy. The constructor saves a backup
 * beside the file when none exists and loads the text from that backup. The replace methods
 * rewrite the in-memory text, and write() stores it over the original path. Each new editor
 * therefore starts from the backup copy, not from text written by earlier editors.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.esri.arcgis.discovery.util.FileUtil;

public class TemplateEditor {
  private static final String[] literals;
  private String filePath = null;
  private boolean backupExists = false;
  private String content = null;

  public TemplateEditor(String filePath) throws Exception {
    this.filePath = filePath;
    File file = new File(filePath);
    if (!file.exists()) {
      throw new FileNotFoundException(filePath);
    }
    // Only the first editor for a path copies the file; later ones keep the existing backup so
    // edited text never replaces it.
    String backup = filePath + literals[0];
    try {
      File backupFile = new File(backup);
      this.backupExists = backupFile.exists();
      if (!this.backupExists) {
        FileUtil.copyFile(filePath, backup, true);
      }
    }
    catch (Exception ex) {
      throw ex;
    }
    // Reads from the backup rather than filePath, so replacements do not stack across editor
    // instances.
    this.content = FileUtil.readFileAsString(backup);
  }

  public synchronized TemplateEditor replace(String oldString, String newString) {
    // Replaces every literal occurrence and returns this, so calls can chain: replace(a,
    // b).replace(c, d).
    this.content = this.content.replace(oldString, newString);
    return this;
  }

  public synchronized String replace(Map<String, String> tokensMap) {
    String[] replaceArray = new String[tokensMap.size()];
    String[] texts = new String[tokensMap.size()];
    int i = 0;
    for (Map.Entry<String, String> entry : tokensMap.entrySet()) {
      replaceArray[(i)] = entry.getKey();
      texts[(i)] = entry.getValue();
      i++;
      if (ProcessUtil.breakOnFirst)
        break;
    }
    // replaceEach makes one pass, so replaced text is not searched again: with keys a to b and b
    // to c, "ab" becomes "bc", not "cc".
    this.content = StringUtils.replaceEach(this.content, replaceArray, texts);
    return this.content;
  }

  public void write() throws Exception {
    try {
      // Copies the original to the literals[2] path only when the literals[1] path is absent, then
      // overwrites filePath with the edited content.
      File newFile = new File(this.filePath + literals[1]);
      if (!newFile.exists()) {
        FileUtil.copyFile(this.filePath, this.filePath + literals[2], true);
      }
    }
    catch (Exception ex) {
      throw ex;
    }
    FileUtil.writeStringToFile(this.filePath, this.content, true);
  }
  // Decodes the string constants.
  static {
    String [] table = new String[3];
    int i1 = 0;
    String s = "";
    int i2 = -1;
    decode:
    while(true) 
    {
      char ch[] = s.toCharArray();
      int i = ch.length;
      // strings longer than one character check the length first
      boolean flag = i > 1;
      int j = 0;
      while(!flag || j < i)
      {
        flag = true;
        char c = ch[j];
        int k;
        switch (j % 5)
        {
          default:
            k = 51;
            break;

          case 0:
            k = 22;
            break;

          case 1:
            k = 112;
            break;

          case 2:
            k = 99;
            break;

          case 3:
            k = 25;
            break;
        }
        ch[j] = (char)(c ^ k);
        j++;
      }
      String s2 = (new String(ch)).intern();
      // i2 runs -1, 0, 1, filling table[0], table[1] and table[2] in order before case 1 exits the
      // loop.
      switch (i2)
      {
        default:
          table[i1] = s2;
          i1 = 1;
          s = "";
          i2 = 0;
          break;

        case 0:
          table[i1] = s2;
          i1 = 2;
          s = "";
          i2 = 1;
          break;

        case 1:
          table[i1] = s2;
          break decode;
      }
    }
    literals = table;
  }
}
