/*
 * Wraps another HttpEntity and forwards every call to it, except getContent. getContent returns
 * the delegate's stream wrapped in an LCPInputStream together with the owning LCPHttpResponse, and
 * both constructor arguments are required.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class LCPHttpEntity
  implements HttpEntity
{
  private HttpEntity delegateHttpEntity = null;
  private LCPHttpResponse httpResponse = null;

  public LCPHttpEntity(LCPHttpResponse httpResponse, HttpEntity delegateHttpEntity)
  {
    // A null for either argument fails fast with IllegalArgumentException, so the delegating calls
    // below never see null.
    if ((delegateHttpEntity == null) || (httpResponse == null))
      throw new IllegalArgumentException("Parameter LCPHttpResponse and  HttpEntity  can not be null");
    this.delegateHttpEntity = delegateHttpEntity;
    this.httpResponse = httpResponse;
  }

  public void consumeContent()
    throws IOException
  {
    this.delegateHttpEntity.consumeContent();
  }

  public InputStream getContent()
    throws IOException
  {
    return new LCPInputStream(this.httpResponse, this.delegateHttpEntity.getContent());
  }

  public Header getContentEncoding()
  {
    return this.delegateHttpEntity.getContentEncoding();
  }

  public long getContentLength()
  {
    return this.delegateHttpEntity.getContentLength();
  }

  public Header getContentType()
  {
    return this.delegateHttpEntity.getContentType();
  }

  public boolean isChunked()
  {
    return this.delegateHttpEntity.isChunked();
  }

  public boolean isRepeatable()
  {
    return this.delegateHttpEntity.isRepeatable();
  }

  public boolean isStreaming()
  {
    return this.delegateHttpEntity.isStreaming();
  }

  /**
   * writeTo and consumeContent go straight to the delegate, so they bypass the LCPInputStream
   * wrapper.
   */
  public void writeTo(OutputStream outputStream)
    throws IOException
  {
    this.delegateHttpEntity.writeTo(outputStream);
  }
}
