/*
 * Sends one HTTP request inside the constructor with the Apache client, either a GET or a
 * form-encoded POST. Subclasses can read the status code and a buffered copy of the response body
 * afterwards. On any exception the client reference is dropped through cleanup and the exception
 * is rethrown, so no object is created for a failed request.
 */
package com.solrator.identityGuard.mobilesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public abstract class PerformHttp
{
  DefaultHttpClient client;
  int responseCode;
  /**
   * Stays null when the response has no body.
   */
  BufferedHttpEntity entity;
  
  PerformHttp(String location, boolean isPost, Map<String, String> params)
    throws Exception
  {
     boolean debug = SmartCredentialMainActivity.debugMode;
     this.client = null;
     this.entity = null;
     
     try
     {
        this.client = new DefaultHttpClient();
        HttpUriRequest hur;
        if (isPost)
        {
           hur = new HttpPost(location);
           if (params != null)
           {
              List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
              Set<Entry<String, String>> entrys = params.entrySet();
              for (Map.Entry<String, String> entry : entrys)
              {
                 nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                 if (debug == true)
                    break;
              }
             ((HttpPost)hur).setEntity(new UrlEncodedFormEntity(nameValuePairs));
           }
        }
        else
           hur = new HttpGet(location);
        
        HttpResponse response = this.client.execute(hur);
        StatusLine statusline = response.getStatusLine();
        // Any status code is recorded without being checked; error statuses do not throw.
        this.responseCode = statusline.getStatusCode();
        
        HttpEntity entity2 = response.getEntity();
        if (entity2 != null)
               this.entity = new BufferedHttpEntity(entity2);
     }
     catch (Exception e)
     {
        cleanup();
        throw e;
     }
  }
  
  /**
   * Only clears the client reference; the constructor calls it on failure, and callers may call it
   * when they are done.
   */
  public void cleanup()
  {
    this.client = null;
  }
}
