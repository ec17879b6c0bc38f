package com.solrator.identityGuard.mobilesc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * The Class HttpRetrieveBytes obtains an HTTP response and stores its content
 * into a buffer as byte data.
 * 
 */
public class HttpRetrieveBytes extends PerformHttp {

  /** The maximum response size. */
  int maximumResponseSize;

  /** The buffer for receiving data. */
  byte buffer[];

  /**
   * Instantiates a new HTTP retrieve bytes object.
   * 
   * @param url the url
   * @param useHttpPost true for POST to be used
   * @param maximumResponseSize the maximum response size
   * @param httpHeaders the HTTP headers
   * @throws Exception the exception
   */
  HttpRetrieveBytes(final String url, final boolean useHttpPost,
      final int maximumResponseSize, final Map<String, String> httpHeaders)
      throws Exception {
    super(url, useHttpPost, httpHeaders);
    this.maximumResponseSize = maximumResponseSize;
  }

  /**
   * Gets the bytes of the response.
   * 
   * @return the bytes of the response
   */
  byte[] getBytes() {
    return buffer;
  }

  /**
   * Process the response.
   * 
   * @return true, if successful, false if maximum response size exceeded
   * @throws Exception the exception
   */
  boolean process() throws Exception {

    if (entity != null) {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final InputStream is = entity.getContent();
      final byte[] buffer = new byte[1024];
      int count;
      while ((count = is.read(buffer)) != -1) {
        baos.write(buffer, 0, count);
        if (0 <= maximumResponseSize && baos.size() > maximumResponseSize) {
          return false;
        }
      }
      this.buffer = baos.toByteArray();
      if ( responseCode == HttpURLConnection.HTTP_OK ) return true;
    }

    return false;
  }

}
