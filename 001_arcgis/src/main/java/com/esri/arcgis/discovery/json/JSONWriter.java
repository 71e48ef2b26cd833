/*
 * Streams JSON text to a Writer, using a one-character mode and a stack of open scopes to decide
 * what may be written next. The modes are 'i' before anything, 'k' awaiting a key in an object,
 * 'o' awaiting the value after a key, 'a' inside an array, and 'd' once the outermost scope
 * closes. object and array push a scope, key and the value methods write tokens and advance the
 * mode, and endObject and endArray pop back to the enclosing scope. needsComma decides whether a
 * comma comes before the next key or array element. Errors are JSONExceptions carrying texts from
 * the messages table.
 */
package com.esri.arcgis.discovery.json;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONWriter
{
   private static final int maxDepth = 20;
   private boolean needsComma = false;
   protected char mode = 'i';
   /**
    * Holds the scope character of each open level; its 20 slots bound nesting, and pushScope
    * checks the same limit.
    */
   private char[] scopeStack = new char[20];
   private int depth = 0;
   protected Writer writer;
   
   public JSONWriter(Writer w)
   {
      this.writer = w; 
   }

   private JSONWriter writeValue(String str) throws JSONException
   {
      // Values are only legal right after a key ('o') or inside an array ('a').
      if (str == null)
         throw new JSONException(messages[0]);
      if (!(this.mode == 'o' || this.mode == 'a'))
         throw new JSONException(messages[1]);
     
      try 
      {
          // Only array elements are comma-separated here; inside objects the comma is written by
          // key.
          if(needsComma && mode == 'a')
          {
              writer.write(',');
          }
          
          writer.write(str);
      }
      catch (IOException ex)
      {
         throw new JSONException(ex);
      }
     
      // A value completes its key/value pair, so the object goes back to awaiting its next key.
      if(mode == 'o')
      {
         this.mode = 'k';
      }
      
      this.needsComma = true;
      return this;
   }

   public JSONWriter array() throws JSONException
   {
      if (!(this.mode == 'i' || this.mode == 'o' || this.mode == 'a'))
         throw new JSONException(messages[6]);
      
      // The scope is pushed before writeValue runs, so the mode is already 'a' when writeValue
      // checks it.
      pushScope('a');
      writeValue("");
      
      // Reset so that the first element of the new array gets no leading comma.
      this.needsComma = false;
      
      return this;
   }
   
   private JSONWriter closeScope(char c, char d) throws JSONException
   {
      // endObject passes 'k', so an object cannot be closed after a key whose value is missing
      // (mode 'o').
      if (mode != c)
      {
         String oops;
         if (c == 'o')
            oops = messages[7];
         else
            oops = messages[8];
         throw new JSONException(oops);
      }
      
      popScope(c);
      try
      {
         writer.write(d);
      }
      catch (IOException ex)
      {
         throw new JSONException(ex);
      }
      // A closed container counts as one element of its enclosing scope, so the next sibling gets
      // a comma.
      this.needsComma = true;
      
      return this;
   }
   
   public JSONWriter endArray() throws JSONException
   {
      return closeScope('a', ']');
   }
   
   public JSONWriter endObject() throws JSONException
   {
      return closeScope('k', '}');
   }
   
   public JSONWriter key(String str) throws JSONException
   {
      if (str == null)
         throw new JSONException(messages[9]);
      if (this.mode == 'k')
      {
         try
         {
            if (needsComma)
            {
               writer.write(',');
            }
            
            writer.write(JSONObject.quote(str));
            writer.write(':');
            this.needsComma = false;
            this.mode = 'o';
         }
         catch (IOException ex)
         {
            throw new JSONException(ex);
         }
         
         return this;
      }
      else
      {
         throw new JSONException(messages[10]);
      }
   }
   
   public JSONWriter object() throws JSONException
   {
      // At top level, 'i' becomes 'o' so that writeValue accepts the object as a value.
      if (this.mode == 'i')
      {
         this.mode = 'o';
      }
      
      if (!(this.mode == 'o' || this.mode == 'a'))
         throw new JSONException(messages[11]);
      
      // Runs before the push: in 'o' it returns the parent object to 'k', and in 'a' it writes any
      // separating comma.
      writeValue("");
      
      pushScope('k');
      
      this.needsComma = false;
      
      return this;
   }
   private void popScope(char c) throws JSONException
   {
      if ((this.depth <= 0) || (this.scopeStack[(this.depth - 1)] != c))
      {
         throw new JSONException(messages[2]);
      }
      // For object(), key("a"), value(1L), endObject(): the mode goes i→o→k (depth 1), key sets o,
      // the value sets k, and the pop drops depth to 0 and sets 'd'.
      this.mode = (--this.depth == 0 ? 'd' : this.scopeStack[(this.depth - 1)]);
   }

   private void pushScope(char c) throws JSONException
   {
      // Nesting deeper than 20 open scopes throws before the array could overflow.
      if (this.depth >= 20)
      {
         throw new JSONException(messages[5]);
      }
      this.scopeStack[this.depth] = c;
      this.mode = c;
      this.depth += 1;
   }

   public JSONWriter value(boolean b) throws JSONException
   {
      // true selects messages[4] and false selects messages[3].
      String val = b ? messages[4] : messages[3];
      return writeValue(val);
   }

   public JSONWriter value(double d) throws JSONException
   {
      // Boxes the double so that formatting goes through JSONObject.valueToString like any other
      // object.
      return value(new Double(d));
   }

   public JSONWriter value(long l) throws JSONException
   {
      return writeValue(Long.toString(l));
   }

   public JSONWriter value(Object obj) throws JSONException
   {
      String str = JSONObject.valueToString(obj);
      
      return writeValue(str);
   }
   
   
    private static final String[] messages;

    static {
        // The table is built once, at class load, and indexed by every error path above.
        final String[] decoded = new String[12];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        decoded[5] = decode("");
        decoded[6] = decode("");
        decoded[7] = decode("");
        decoded[8] = decode("");
        decoded[9] = decode("");
        decoded[10] = decode("");
        decoded[11] = decode("");
        messages = decoded;
    }

    // Decodes an obfuscated string literal with a repeating XOR key.
    private static String decode(String encoded) {
        // Uses the same five-key XOR scheme as before, with different keys: index 3 gives 3 % 5 =
        // 3, so key 63.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 96; break;
                case 1: key = 126; break;
                case 2: key = 97; break;
                case 3: key = 63; break;
                default: key = 103; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
