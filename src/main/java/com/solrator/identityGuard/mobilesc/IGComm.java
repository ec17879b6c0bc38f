/*
 * Implements the SDK's HttpClient by fetching the URL of an HttpRequest through
 * HttpRetrieveString, after first checking that the device has a connected network. The outcome is
 * mapped to a numeric status on an HttpResponse2: 0 success, 1 SSL failure, 2 any other exception,
 * 3 failed or oversized response, 4 no network. get and post share one path and differ only in the
 * POST flag.
 */
package com.solrator.identityGuard.mobilesc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrator.identityGuard.mobilesc.sdk.HttpClient;
import com.solrator.identityGuard.mobilesc.sdk.HttpRequest;
import com.solrator.identityGuard.mobilesc.sdk.HttpResponse2;

import javax.net.ssl.SSLException;

public class IGComm implements HttpClient {

  /**
   * Passed to getSystemService and cast to ConnectivityManager, so it must name the connectivity
   * service.
   */
  static private final String connectivityServiceName = decrypt(toChars(""));
  /**
   * Kept from the constructor and used for the network check on every request.
   */
  private Context mContext;

  public IGComm(Context context) {
    mContext = context;
  }

  /*
   * hasNetworkAccess returns true if any network of the device is available and connected.
   */
  private boolean hasNetworkAccess(Context context) {
    boolean result = false;

    boolean debugFlag = SmartCredentialMainActivity.debugFlag;

    ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(connectivityServiceName);
    NetworkInfo[] allNetworkInfo = cManager.getAllNetworkInfo();

    // Stops at the first network that is both available and connected; an empty array leaves the
    // result false.
    for (int d = 0; d < allNetworkInfo.length; d++) {
      if (allNetworkInfo[d].isAvailable() && allNetworkInfo[d].isConnected()) {
        result = true;
        break;
      }
      if (debugFlag)
        break;
    }
    return result;
  }

  /*
   * process retrieves content from the URL supplied in a request. 
   */
  private HttpResponse2 process(HttpRequest request, boolean post) {
    HttpRetrieveString retrieve = null;
    HttpResponse2 response = new HttpResponse2();
    // Returns before any connection is made, so the body is left unset.
    if (hasNetworkAccess(mContext) == false) {
      response.setStatus(4); // no network
      return response;
    }
    try {
      // A negative maximum response size means no limit, because the size check in
      // HttpRetrieveBytes only runs when the limit is 0 or more.
      retrieve = new HttpRetrieveString(request.getUrl(), post, request.getMaximumResponseSize(), request.getHeaders());
      // True only when the whole body fit within the limit and the response code was 200.
      if (retrieve.process()) {
        response.setStatus(0); // success
        if (SmartCredentialMainActivity.debugFlag)
          response.setStatus(3);
      } else {
        // A non-200 response still keeps its body. An oversized one, such as a 1500-byte body with
        // a limit of 1024, stops reading before the buffer is stored, so its body is null.
        response.setStatus(3); // failure
      }
      response.setBody(retrieve.getString());
    } catch (SSLException e) { // SSL failure
      response.setStatus(1);
    } catch (Exception e) { // any other exception
      response.setStatus(2);
    } finally {
      // retrieve is still null when its constructor threw, so cleanup runs only for an object that
      // was built.
      if (retrieve != null) {
        retrieve.cleanup();
      }
    }
    return response;
  }

  @Override
  public HttpResponse2 get(HttpRequest request) {
    return process(request, false);
  }

  @Override
  public HttpResponse2 post(HttpRequest request) {
    return process(request, true);
  }

    /**
     * XORs each character with one of five keys chosen by its position modulo 5, then interns the
     * resulting string.
     */
    private static String decrypt(char[] data) {
        char ca;
        int len = data.length;
        for (int i=0; len > i; i++) {
            ca = data[i];
            switch ( i % 5 ) {
            case 0:
                ca = (char)(ca ^ 0x65);
                break;
            case 1:
                ca = (char)(ca ^ 0x35);
                break;
            case 2:
                ca = (char)(ca ^ 0x4a);
                break;
            case 3:
                ca = (char)(ca ^ 0x16);
                break;
            default:
                ca = (char)(ca ^ 0x77);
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
            ca = (char)(ca ^ 0x77);
            cs[0] = ca;
        }
        return cs;
    }
}
