package com.solrator.identityGuard.mobilesc;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * The Class HttpRetrieveString obtains an HTTP response
 * and stores its content into a string.
 */
public class HttpRetrieveString extends HttpRetrieveBytes {
  static private final String charset = decrypt(toChars(""));

  /**
   * Instantiates a new http retrieve string.
   * 
   * @param url the url
   * @param useHttpPost true for POST to be used
   * @param maximumResponseSize the maximum response size
   * @param httpHeaders the HTTP headers
   * @throws Exception the exception
   */
  public HttpRetrieveString(final String url, final boolean useHttpPost,
      final int maximumResponseSize, final Map<String, String> httpHeaders)
      throws Exception {
    super(url, useHttpPost, maximumResponseSize, httpHeaders);
  }

  /**
   * Gets the string of the response, or null if there was an encoding problem.
   * 
   * @return the string of the response
   */
  public String getString() {
    String decoded = null;
    if (getBytes() != null) {
      try {
        decoded = new String(getBytes(), charset);
      } catch (UnsupportedEncodingException e) {
      }
    }

    return decoded;
  }

  /**
   * Process the response.
   * 
   * @return true, if successful
   * @throws Exception the exception
   */
  @Override
  public boolean process() throws Exception {
    return super.process();
  }
  
    private static String decrypt(char[] data) {
        char ca;
        int len = data.length;
        for (int i=0; len > i; i++) {
            ca = data[i];
            switch ( i % 5 ) {
            case 0:
                ca = (char)(ca ^ 0x2c);
                break;
            case 1:
                ca = (char)(ca ^ 0x6d);
                break;
            case 2:
                ca = (char)(ca ^ 0x13);
                break;
            case 3:
                ca = (char)(ca ^ 0x2c);
                break;
            default:
                ca = (char)(ca ^ 0x72);
                break;
            }
            data[i] = ca;
        }
        return (new String(data)).intern(); 
    }
    private static char[] toChars(String str) 
    {
        char[] cs = str.toCharArray();
        if (2 > cs.length) {
            char ca = cs[0];
            ca = (char)(ca ^ 0x72);
            cs[0] = ca;
        }
        return cs;
    }
}
