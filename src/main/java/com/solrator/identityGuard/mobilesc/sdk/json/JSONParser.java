/*
 * Parses JSON text from a String into JSONObject or JSONArray trees by recursive descent over a
 * char array. parse trims the input and passes it to parseJson, which picks the object or array
 * path from the first and last characters. parseJSONObject and parseJSONArray walk the characters,
 * calling findEndBracket or findNextDoubleQuote to find where each nested value ends before
 * parsing or recursing into it. The instance keeps no fields; the only shared state is the static
 * errorMessages table, which every JSONException thrown here draws on, usually followed by a
 * position or the offending text.
 */
package com.solrator.identityGuard.mobilesc.sdk.json;

public class JSONParser
{

  public JSONParser()
  {
  }

  /**
   * Static shortcut that builds a fresh parser for each call, which works because a parser carries
   * no state between parses.
   */
  public static JSON parseJSON(String jsonString)
    throws JSONException
  {
    JSONParser parser = new JSONParser();
    return parser.parse(jsonString);
  }

  public JSON parse(String jsonString)
    throws JSONException
  {
    // Null, empty and whitespace-only input all return null instead of throwing, so callers must
    // check the result.
    JSON json = null;
    if(jsonString != null && jsonString.length() > 0)
    {
      // The second length check is needed because a string of only spaces passes the first check
      // but is empty after trimming.
      jsonString = jsonString.trim();
      if(jsonString.length() > 0)
      {
        char jsonCharArray[] = jsonString.toCharArray();
        json = parseJson(jsonCharArray);
      }
    }
    return json;
  }

  /**
   * start is the index of the opening brace and maxEndIndex is one past the matching closing
   * brace, so stopping at maxEndIndex - 1 means the closing brace itself is never read; for
   * {"a":1} of length 7, i runs from 1 to 5.
   */
  private JSONObject parseJSONObject(char jsonCharArray[], int start, int maxEndIndex)
    throws JSONException
  {
    JSONObject json = new JSONObject();
    int i = start + 1;
    // Set to 1 once a pair is stored and cleared only by a comma, so a second quoted key with no
    // comma before it raises message 9; extra or trailing commas just clear the flag and pass.
    int keyValueParsed = 0;
    do
    {
      if(i >= maxEndIndex - 1 || i >= jsonCharArray.length - 1)
        break;
      char c = jsonCharArray[i];
      if(c == '"')
      {
        if(keyValueParsed != 0)
        {
          String ErrorMessage = errorMessages[9];
          throw new JSONException(ErrorMessage);
        }
        int endQuoteIndex = findNextDoubleQuote(jsonCharArray, maxEndIndex, i);
        if(endQuoteIndex == -54)
        {
          String ErrorMessage = errorMessages[8] + i;
          throw new JSONException(ErrorMessage);
        }
        // getKeyAndValue returns the index of the value's last character, and the i++ below then
        // moves past it.
        i = getKeyAndValue(jsonCharArray, maxEndIndex, json, endQuoteIndex, i);
        keyValueParsed = 1;
      } else
      if(c == ',')
      {
        keyValueParsed = 0;
      } else
      if(!isWhitespaceChar(c))
      {
        String ErrorMessage = errorMessages[10] + jsonCharArray[i];
        throw new JSONException(ErrorMessage);
      }
      i++;
    } while(true);
    return json;
  }

  private static boolean isWhitespaceChar(char c)
  {
    return c == ' ' || c == '\r' || c == '\n' || c == '\t';
  }

  /**
   * Same bounds contract as parseJSONObject: start is the opening bracket and the closing bracket
   * at maxEndIndex - 1 is never read.
   */
  private JSONArray parseJSONArray(char jsonCharArray[], int start, int maxEndIndex)
    throws JSONException
  {
    JSONArray jsonArr = new JSONArray();
    int i = start + 1;
    StringBuffer numBuf = null;
    // Blocks two values with no comma between them; every value branch checks it and throws
    // message 2 with the position.
    boolean valueAdded = false;
    do
    {
      if(i >= maxEndIndex - 1 || i >= jsonCharArray.length - 1)
        break;
      char c = jsonCharArray[i];
      // Lowercasing makes true, false and null match in any case, such as TRUE; the error below
      // reports the lowercased character.
      char lcC = Character.toLowerCase(c);
      Object value;
      if(lcC == '"')
      {
        if(valueAdded)
        {
          String ErrorMessage = errorMessages[2] + i;
          throw new JSONException(ErrorMessage);
        }
        int endStringIndex = findNextDoubleQuote(jsonCharArray, maxEndIndex, i);
        if(endStringIndex == -54)
        {
          String ErrorMessage = errorMessages[1] + i;
          throw new JSONException(ErrorMessage);
        }
        value = parseString(jsonCharArray, i, endStringIndex - i);
        i = endStringIndex;
      } else
      if(lcC == '{')
      {
        if(valueAdded)
        {
          String ErrorMessage = errorMessages[2] + i;
          throw new JSONException(ErrorMessage);
        }
        int endBracketIndex = findEndBracket(jsonCharArray, i, maxEndIndex, '{', '}');
        if(endBracketIndex == -54)
        {
          String ErrorMessage = errorMessages[4] + i;
          throw new JSONException(ErrorMessage);
        }
        value = parseJSONObject(jsonCharArray, i, endBracketIndex + 1);
        i = endBracketIndex;
      } else
      if(lcC == '[')
      {
        if(valueAdded)
        {
          String ErrorMessage = errorMessages[2] + i;
          throw new JSONException(ErrorMessage);
        }
        int endBracketIndex = findEndBracket(jsonCharArray, i, maxEndIndex - 1, '[', ']');
        if(endBracketIndex == -54)
        {
          String ErrorMessage = errorMessages[3] + i;
          throw new JSONException(ErrorMessage);
        }
        value = parseJSONArray(jsonCharArray, i, endBracketIndex + 1);
        i = endBracketIndex;
      } else
      if(lcC == 't' && i + 3 < maxEndIndex && i + 3 < jsonCharArray.length)
      {
        if(valueAdded)
        {
          String ErrorMessage = errorMessages[2] + i;
          throw new JSONException(ErrorMessage);
        }
        value = handleTrueCase(jsonCharArray, i);
        // Leaves i on the final 'e' of true, so the shared i++ lands on the next character.
        i += 3;
      } else
      if(lcC == 'f' && i + 4 < maxEndIndex && i + 4 < jsonCharArray.length)
      {
        if(valueAdded)
        {
          String ErrorMessage = errorMessages[2] + i;
          throw new JSONException(ErrorMessage);
        }
        value = handleFalseCase(jsonCharArray, i);
        i += 4;
      } else
      if(lcC == 'n' && i + 3 < maxEndIndex && i + 3 < jsonCharArray.length)
      {
        if(valueAdded)
        {
          String ErrorMessage = errorMessages[2] + i;
          throw new JSONException(ErrorMessage);
        }
        value = handleNullCase(jsonCharArray, i);
        i += 3;
      } else
      if(lcC == '-' || Character.isDigit(lcC))
      {
        if(valueAdded)
        {
          String ErrorMessage = errorMessages[2] + i;
          throw new JSONException(ErrorMessage);
        }
        // The buffer is created on first use and cleared after each number, so one buffer serves
        // the whole array.
        if(numBuf == null)
          numBuf = new StringBuffer();
        i = scanForNumber(jsonCharArray, maxEndIndex, numBuf, i);
        value = parseNumber(numBuf);
        numBuf.setLength(0);
      } else
      if(lcC == ',')
      {
        valueAdded = false;
        value = null;
      } else
      if(!isWhitespaceChar(lcC))
      {
        String ErrorMessage = errorMessages[0] + lcC;
        throw new JSONException(ErrorMessage);
      } else
      {
        value = null;
      }
      if(value != null)
      {
        // handleNullCase returns the JSONObject.NULL sentinel so that value != null above still
        // marks the slot as filled; it is turned into a real null only when stored.
        if(value == JSONObject.NULL)
          value = null;
        jsonArr.add(value);
        valueAdded = true;
      }
      i++;
    } while(true);
    return jsonArr;
  }

  private JSON parseJson(char jsonCharArray[])
    throws JSONException
  {
    Object json = null;
    // Both ends must match, so {1] or text starting with a letter raises message 13.
    if(jsonCharArray[0] == '{' && jsonCharArray[jsonCharArray.length - 1] == '}')
      json = parseJSONObject(jsonCharArray, 0, jsonCharArray.length);
    else
    if(jsonCharArray[0] == '[' && jsonCharArray[jsonCharArray.length - 1] == ']')
      json = parseJSONArray(jsonCharArray, 0, jsonCharArray.length);
    else
      throw new JSONException(errorMessages[13]);
    return ((JSON) (json));
  }

  /**
   * Tries the narrowest type first: "42" gives Integer, "3000000000" overflows int and gives Long,
   * and "1.5e3" fails both integer parses and gives Double 1500.0.
   */
  private Object parseNumber(StringBuffer numBuf)
    throws JSONException
  {
    // Rejects leading zeros such as "07", while "0" and "0.5" pass.
    if(numBuf.length() > 1 && numBuf.charAt(0) == '0' && numBuf.charAt(1) != '.')
    {
      String ErrorMessage = errorMessages[5] + numBuf + errorMessages[7];
      throw new JSONException(ErrorMessage);
    }
    Object res = null;
    String numStr = numBuf.toString();
    try
    {
      res = Integer.valueOf(numStr);
    }
    catch(Exception e)
    {
      try
      {
        res = new Long(Long.parseLong(numStr));
      }
      catch(Exception e2)
      {
        try
        {
          res = new Double(Double.parseDouble(numStr));
        }
        catch(Exception e3)
        {
          // Reached when Double.parseDouble also fails, for example on "1-2", which scanForNumber
          // accepts because it collects characters without checking their order.
          String ErrorMessage = errorMessages[6] + numStr;
          throw new JSONException(ErrorMessage);
        }
      }
    }
    return res;
  }

  /**
   * start is the index of the opening quote and length is the distance to the closing quote, so
   * the loop reads only the characters between them.
   */
  private static String parseString(char jsonCharArray[], int start, int length)
    throws JSONException
  {
    char unicodeStr[] = null;
    StringBuffer newStr = new StringBuffer();
    for(int i = start + 1; i < start + length && i < jsonCharArray.length;)
    {
      // A raw newline, carriage return, form feed or tab between the quotes raises message 15 with
      // its index; these must appear as escapes.
      char ch = jsonCharArray[i];
      // Each escape branch adds 1 to i and the loop adds another, so a two-character escape such
      // as \n is consumed in full.
      if(ch == '\\')
      {
        int nextIndex = i + 1;
        if(nextIndex >= start + length || nextIndex >= jsonCharArray.length)
          throw new JSONException(errorMessages[14]);
        char nextCh = jsonCharArray[nextIndex];
        switch(nextCh)
        {
        case 117: // 'u'
          // A truncated \\u escape is skipped without appending anything
          if(nextIndex + 4 < start + length && nextIndex + 4 < jsonCharArray.length)
          {
            unicodeStr = new char[4];
            System.arraycopy(jsonCharArray, nextIndex + 1, unicodeStr, 0, 4);
            String tempStr = new String(unicodeStr);
            char unicodeChar;
            try
            {
              unicodeChar = (char)Integer.parseInt(tempStr, 16);
            }
            catch(NumberFormatException e)
            {
              throw new JSONException(errorMessages[14]);
            }
            newStr.append(unicodeChar);
            // Adding 5 plus the loop's 1 consumes all six characters of the escape.
            i += 5;
          } else
          {
            // After a truncated escape the loop resumes past the 'u', so any remaining characters
            // are copied as plain text.
            i += 1;
          }
          break;

        case 98: // 'b'
          newStr.append('\b');
          i += 1;
          break;

        case 102: // 'f'
          newStr.append('\f');
          i += 1;
          break;

        case 110: // 'n'
          newStr.append('\n');
          i += 1;
          break;

        case 114: // 'r'
          newStr.append('\r');
          i += 1;
          break;

        case 116: // 't'
          newStr.append('\t');
          i += 1;
          break;

        case 34: // '"'
          newStr.append('"');
          i += 1;
          break;

        case 92: // '\\'
          newStr.append('\\');
          i += 1;
          break;

        default:
          // Unknown escapes keep the character after the backslash, so \/ becomes /.
          newStr.append(nextCh);
          i += 1;
          break;
        }
      } else
      if(ch == '\n' || ch == '\r' || ch == '\f' || ch == '\t')
        throw new JSONException(errorMessages[15] + i);
      else
        newStr.append(ch);
      i++;
    }

    return newStr.toString();
  }

  /**
   * Counts only the given bracket pair and ignores anything inside quotes, returning the index of
   * the bracket that brings the count back to zero, or -54 if none is found before end. For
   * {"a":{"b":1}} from 0, the inner { raises the count to 2, its } drops it to 1, and the final }
   * returns index 12.
   */
  private int findEndBracket(char jsonCharArray[], int start, int end, char openBracket, char endBracket)
  {
    int endIndex = -54;
    int openBracketsFound = 1;
    boolean quoteOpen = false;
    int i = start + 1;
    do
    {
      if(i >= end || i >= jsonCharArray.length)
        break;
      char c = jsonCharArray[i];
      // A quote is checked before the escape test, so the opening quote switches quoteOpen on and
      // the next unescaped quote switches it off.
      if(c == '"')
      {
        if(!quoteOpen)
          quoteOpen = true;
        else
          quoteOpen = false;
      }
      if(quoteOpen)
      {
        // Skips the character after a backslash so that an escaped quote inside a string does not
        // end it.
        if(c == '\\')
          i++;
      } else
      {
        if(c == endBracket)
        {
          openBracketsFound--;
          if(openBracketsFound == 0)
          {
            endIndex = i;
            break;
          }
        }
        if(c == openBracket)
          openBracketsFound++;
      }
      i++;
    } while(true);
    return endIndex;
  }

  /**
   * Returns the index of the first unescaped quote after strStart, or -54 if there is none before
   * strEnd.
   */
  private static int findNextDoubleQuote(char jsonCharArray[], int strEnd, int strStart)
  {
    int end = -54;
    boolean isNextCharacterEscaped = false;
    for(int j = strStart + 1; j < strEnd && j < jsonCharArray.length;)
    {
      char ch = jsonCharArray[j];
      if(ch == '"' && !isNextCharacterEscaped)
      {
        end = j;
        break;
      }
      // A backslash escapes only the next character, so in "a\\" the second backslash clears the
      // flag and the quote after it closes the string.
      if(ch == '\\' && !isNextCharacterEscaped)
        isNextCharacterEscaped = true;
      else
        isNextCharacterEscaped = false;
      j++;
    }

    return end;
  }

  /**
   * Only whitespace may sit between a key's closing quote and the colon; anything else raises
   * messages 17 and 18 with the character and its index. On success it returns the index just
   * after the colon.
   */
  private int findNextCharAfterColon(char jsonCharArray[], int start, int end)
    throws JSONException
  {
    int i = start + 1;
    int result = -54;
    do
    {
      if(i >= end || i >= jsonCharArray.length)
        break;
      char c = jsonCharArray[i];
      if(c == ':')
      {
        result = i + 1;
        break;
      }
      if(!isWhitespaceChar(c))
      {
        String ErrorMessage = errorMessages[17] + c + errorMessages[18] + i;
        throw new JSONException(ErrorMessage);
      }
      i++;
    } while(true);
    return result;
  }

  /**
   * Parses one key/value pair starting at the key's opening quote, stores it through json.put, and
   * returns the index of the value's last character.
   */
  private int getKeyAndValue(char jsonCharArray[], int end, JSONObject json, int keyEndQuoteIndex, int keyStartIndex)
    throws JSONException
  {
    StringBuffer numBuf = null;
    String key = parseString(jsonCharArray, keyStartIndex, keyEndQuoteIndex - keyStartIndex);
    int i = findNextCharAfterColon(jsonCharArray, keyEndQuoteIndex, end);
    Object value = null;
    do
    {
      if(i >= end || i >= jsonCharArray.length)
        break;
      char c = jsonCharArray[i];
      c = Character.toLowerCase(c);
      if(c == '"')
      {
        int endQuoteIndex = findNextDoubleQuote(jsonCharArray, end, i);
        if(endQuoteIndex == -54)
        {
          String ErrorMessage = errorMessages[1] + i;
          throw new JSONException(ErrorMessage);
        }
        value = parseString(jsonCharArray, i, endQuoteIndex - i);
        i = endQuoteIndex;
        break;
      }
      if(c == '{')
      {
        // Nested objects and arrays have their end found first, and the recursive call gets
        // endBracketIndex + 1 so its own loop stops before that bracket.
        int endBracketIndex = findEndBracket(jsonCharArray, i, end - 1, '{', '}');
        if(endBracketIndex == -54)
        {
          String ErrorMessage = errorMessages[4] + i;
          throw new JSONException(ErrorMessage);
        }
        value = parseJSONObject(jsonCharArray, i, endBracketIndex + 1);
        i = endBracketIndex;
        break;
      }
      if(c == '[')
      {
        int endBracketIndex = findEndBracket(jsonCharArray, i, end, '[', ']');
        if(endBracketIndex == -54)
        {
          String ErrorMessage = errorMessages[3] + i;
          throw new JSONException(ErrorMessage);
        }
        value = parseJSONArray(jsonCharArray, i, endBracketIndex + 1);
        i = endBracketIndex;
        break;
      }
      if(c == 't' && i + 3 < end && i + 3 < jsonCharArray.length)
      {
        value = handleTrueCase(jsonCharArray, i);
        i = i + 3;
        break;
      }
      if(c == 'f' && i + 4 < end && i + 4 < jsonCharArray.length)
      {
        value = handleFalseCase(jsonCharArray, i);
        i = i + 4;
        break;
      }
      if(c == 'n' && i + 3 < end && i + 3 < jsonCharArray.length)
      {
        value = handleNullCase(jsonCharArray, i);
        i = i + 3;
        break;
      }
      if(c == '-' || Character.isDigit(c))
      {
        if(numBuf == null)
          numBuf = new StringBuffer();
        i = scanForNumber(jsonCharArray, end, numBuf, i);
        value = parseNumber(numBuf);
        numBuf.setLength(0);
        break;
      }
      // Reaching the closing brace before any value leaves value null, so input such as {"a":}
      // raises message 12 with the key.
      if(c == '}')
      {
        value = null;
        break;
      }
      if(!isWhitespaceChar(c))
      {
        String ErrorMessage = errorMessages[0] + c;
        throw new JSONException(ErrorMessage);
      }
      i++;
    } while(true);
    // A null literal never lands here because handleNullCase returns the non-null JSONObject.NULL
    // sentinel, which objects store as is.
    if(value == null)
    {
      String ErrorMessage = errorMessages[12] + key;
      throw new JSONException(ErrorMessage);
    } else
    {
      json.put(key, value);
      return i;
    }
  }

  /**
   * The caller has already checked that i + 3 is in range; any spelling other than null in some
   * letter case raises message 19.
   */
  private Object handleNullCase(char jsonCharArray[], int i)
    throws JSONException
  {
    Object value;
    if(Character.toLowerCase(jsonCharArray[i + 1]) == 'u' && Character.toLowerCase(jsonCharArray[i + 2]) == 'l' && Character.toLowerCase(jsonCharArray[i + 3]) == 'l')
      value = JSONObject.NULL;
    else
      throw new JSONException(errorMessages[19]);
    return value;
  }

  /**
   * Reads four characters past i; the caller has checked that i + 4 is in range.
   */
  private Object handleFalseCase(char jsonCharArray[], int i)
    throws JSONException
  {
    Object value;
    if(Character.toLowerCase(jsonCharArray[i + 1]) == 'a' && Character.toLowerCase(jsonCharArray[i + 2]) == 'l' && Character.toLowerCase(jsonCharArray[i + 3]) == 's' && Character.toLowerCase(jsonCharArray[i + 4]) == 'e')
      value = Boolean.FALSE;
    else
      throw new JSONException(errorMessages[16]);
    return value;
  }

  /**
   * Reads three characters past i, within the range the caller has checked, and returns the shared
   * Boolean.TRUE.
   */
  private Object handleTrueCase(char jsonCharArray[], int i)
    throws JSONException
  {
    Object value;
    if(Character.toLowerCase(jsonCharArray[i + 1]) == 'r' && Character.toLowerCase(jsonCharArray[i + 2]) == 'u' && Character.toLowerCase(jsonCharArray[i + 3]) == 'e')
      value = Boolean.TRUE;
    else
      throw new JSONException(errorMessages[11]);
    return value;
  }

  /**
   * Greedily collects minus signs, digits, dots and E or e, and leaves the check of the format to
   * parseNumber. For [12,3] from index 1 it appends '1' and '2', stops at the comma at index 3,
   * and returns 2.
   */
  private int scanForNumber(char jsonCharArray[], int end, StringBuffer numBuf, int numStartIndex)
    throws JSONException
  {
    int i = numStartIndex;
    char c = jsonCharArray[i];
    numBuf.append(c);
    for(i++; i < end && i < jsonCharArray.length;)
    {
      c = jsonCharArray[i];
      if(c == '-' || Character.isDigit(c) || c == '.' || c == 'E' || c == 'e')
        numBuf.append(c);
      else
        break;
      i++;
    }

    // Steps back to the last number character, so the caller's own increment lands on the
    // character that stopped the scan.
    i--;
    return i;
  }

  /**
   * Built once at class load; every JSONException in this class takes its text from this table by
   * index.
   */
  private static final String errorMessages[] = {
    decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars("")), decodeString(toEncodedChars(""))
  };

  /**
   * Writes the result back into the passed array in place before building the string, so callers
   * must pass an array they own.
   */
  private static String decodeString(char chars[])
  {
    int len = chars.length;
    for(int i = 0; len > i; i++)
    {
      char originalChar = chars[i];
      int key;
      // Each character is XORed with a key that repeats every five positions
      switch(i % 5)
      {
      case 0:
        key = 15;
        break;

      case 1:
        key = 9;
        break;

      case 2:
        key = 119;
        break;

      case 3:
        key = 6;
        break;

      default:
        key = 37;
        break;
      }
      chars[i] = (char)(key ^ originalChar);
    }

    String decodedString = new String(chars);
    // Interning lets equal messages share a single String instance.
    return decodedString.intern();
  }

  /**
   * toCharArray gives a new array, so the in-place changes made by decodeString never reach the
   * literal.
   */
  private static char[] toEncodedChars(String s)
  {
    char chars[] = s.toCharArray();
    // Strings shorter than two characters carry an extra mask on their first character
    if(chars.length < 2)
      chars[0] ^= 0x25;
    return chars;
  }

}
