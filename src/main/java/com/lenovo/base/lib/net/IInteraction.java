/*
 * Implements a small request/response layer over HTTPRequest. A request supplies host, path, query
 * and body, and Interaction.HTTP prepares it, sends it as GET, POST or file POST, and builds an
 * InterResponse that is filled from the JSON body when the status is 200. The response is linked
 * back to its request so that the request's NamedTimeSpan, stamped "prepare" before sending and
 * "retro" after handling, gives the round-trip time. The response type comes either from a class
 * the request names (IKnowReponseType) or from an instance the request builds (ILayResponse). A
 * null request, a failed prepare, a response that cannot be created or a non-200 status is logged
 * and gives null.
 */
package com.lenovo.base.lib.net;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.StringEx;
import com.lenovo.base.lib.util.NamedTimeSpan;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInteraction {

  /**
   * The dispatcher calls prepare first, then reads the URL parts, toData and httpMethod to choose
   * the HTTP call.
   */
  interface IRequest {
    int httpMethod();

    String httpMethodName();

    String getHost();

    String getApiPath();

    String getParams();

    boolean prepare();

    String toData();
  }

  /**
   * Checked with instanceof: needGzip is passed to POST and isGzipFile to file POST, while other
   * requests get the plain POST overload and false.
   */
  interface IReqeustEx {
    boolean needGzip();

    boolean isGzipFile();
  }

  /**
   * relateTo and retrospect are called by Interaction around parsing, and retrospect runs even
   * when handling the body fails.
   */
  interface IResponse {
    void fromJson(JSONObject data);

    boolean isDataValid();

    void relateTo(IRequest request);

    void retrospect();
  }

  /**
   * Requests implementing this make HTTP(request) create the response by reflection from the
   * returned class, which needs an accessible no-argument constructor.
   */
  interface IKnowReponseType {
    public <T extends InterResponse> Class<T> expectResponseType();
  }

  /**
   * Requests implementing this hand over a response instance themselves, and a null instance makes
   * the call return null.
   */
  interface ILayResponse {
    public <T extends InterResponse> T layResponse();
  }


  abstract class InterRequest implements IRequest, HTTPRequest.IHttpArguments {

    /**
     * Created lazily in prepare and read by the linked response to measure the time between the
     * "prepare" and "retro" stamps.
     */
    public NamedTimeSpan timeSpan;

    public String makeUrl() {
      StringBuilder sbPath = new StringBuilder("");
      String host = getHost();
      if (!StringEx.isEmptyOrNull(host)) sbPath.append(host);

      String apiPath = getApiPath();
      if (!StringEx.isEmptyOrNull(apiPath)) sbPath.append(apiPath);

      String params = getParams();
      if (!StringEx.isEmptyOrNull(params)) {
        if (sbPath.indexOf("?") < 0) {
          sbPath.append("?");
        }
        else sbPath.append("&");
        sbPath.append(params);
      }

      return sbPath.toString();
    }

    /**
     * An override that skips this call leaves timeSpan null, so webTimeCost returns -1; returning
     * false stops the request before anything is sent.
     */
    @Override
    public boolean prepare() {
      if (timeSpan == null) {
        timeSpan = new NamedTimeSpan();
      }
      timeSpan.stamp("prepare");
      return true;
    }

    @Override
    public int httpMethod() {
      return Interaction.GET_METHOD;
    }

    /**
     * FILE_POST_METHOD is also sent as "POST", and any unknown code falls back to "GET", matching
     * the dispatcher's default branch.
     */
    @Override
    public String httpMethodName() {
      int httpMethod = httpMethod();
      switch (httpMethod) {
        case Interaction.FILE_POST_METHOD:
        case Interaction.POST_METHOD: return "POST";
        case Interaction.GET_METHOD:
        default: return "GET";
      }
    }

    /**
     * Null by default for HTTPRequest.IHttpArguments; subclasses override this to supply headers.
     */
    @Override
    public Map<String, String> headers() {
      return null;
    }
  }

  /**
   * Sets the method back to GET and returns no body, so GET subclasses need not implement toData.
   */
  abstract class InterGetRequest extends InterPostRequest {

    @Override
    public int httpMethod() {
      return Interaction.GET_METHOD;
    }

    @Override
    public String toData() {
      return null;
    }
  }

  abstract class InterPostRequest extends InterRequest {

    @Override
    public int httpMethod() {
      return Interaction.POST_METHOD;
    }
  }

  /**
   * Dispatched to HTTPRequest.POSTFile, which receives toData() as its data argument; it is logged
   * as "file".
   */
  abstract class InterFilePostRequest extends InterPostRequest {

    @Override
    public int httpMethod() {
      return Interaction.FILE_POST_METHOD;
    }
  }

  abstract class InterResponse implements IResponse {

    protected HttpResult httpResult;
    /**
     * True only for status 200, and set only in setHttpResult.
     */
    protected boolean httpSuccess = false;
    protected InterRequest theRequest;

    protected String reason = "No RESPONSE";
    /**
     * Stays null when the body is empty or cannot be parsed as JSON.
     */
    protected JSONObject rootJson;

    /**
     * result must be non-null because its code is read here; a null result throws, and the
     * dispatcher catches this and returns null.
     */
    public IInteraction.InterResponse setHttpResult(HttpResult result) {
      this.httpResult = result;
      httpSuccess = result.getCode() == 200;
      return this;
    }

    /**
     * JSON errors are logged and not rethrown, so the caller still gets a response object; if
     * fromJson throws JSONException, rootJson is already set.
     */
    protected void parseFrom(String data) {
      if (!StringEx.isEmptyOrNull(data)) {
        try {
          rootJson = new JSONObject(data);
          fromJson(rootJson);
        } catch (JSONException e) {
          LogHelper.e("TheApp", "Interaction." + this.getClass().getName() +
              " Parse json error ", e);
        }
      }
      else {
        LogHelper.w("TheApp", "Interaction." + this.getClass().getName() +
            " got empty response string ");
      }
    }

    @Override
    public void relateTo(IRequest request) {
      // Any other IRequest is ignored, which leaves theRequest null, so retrospect does nothing
      // and webTimeCost returns -1.
      if (request instanceof InterRequest) {
        theRequest = ((InterRequest) request);
      }
    }

    @Override
    public boolean isDataValid() {
      return true;
    }

    public boolean isHttpSuccess() {
      return httpSuccess;
    }

    public HttpResult getHttpResult() {
      return httpResult;
    }

    public JSONObject getRootJson() {
      return rootJson;
    }

    @Override
    public void retrospect() {
      if (theRequest != null && theRequest.timeSpan != null) {
        theRequest.timeSpan.stamp("retro");
      }
    }

    /**
     * Returns NamedTimeSpan.span between the "prepare" and "retro" stamps, or -1 when no request
     * or time span is linked.
     */
    public long webTimeCost() {
      long res = -1;
      if (theRequest != null && theRequest.timeSpan != null) {
        res = theRequest.timeSpan.span("prepare", "retro");
      }
      return res;
    }
  }

  abstract class Interaction implements IInteraction {
    public static final int GET_METHOD = 0;
    public static final int POST_METHOD = 1;
    public static final int FILE_POST_METHOD = 2;

    /**
     * Requests that name a response class go through reflection. All others take the laid-response
     * path, which casts to ILayResponse, so a request implementing neither interface is logged and
     * gives null. A null request also takes that path and returns null there.
     */
    public static <T extends InterResponse> T HTTP(InterRequest request) {
      if (request instanceof IKnowReponseType) {
        return httpRequestToResponse(request,
            ((IKnowReponseType) request).expectResponseType());
      }
      else {
        return httpReq_for_layedResponse(request);
      }
    }

    public static <T extends InterResponse> T HTTP(InterRequest request,
                                                   Class<T> respTypeClazz) {
      return httpRequestToResponse(request, respTypeClazz);
    }

    static <T extends InterResponse> T httpRequestToResponse(InterRequest request,
                                                             Class<T> respTypeClazz) {
      T response = null;
      // Runs a single pass, and every exit inside it is an early return.
      do {

        if (request == null || respTypeClazz == null) {
          LogHelper.w("TheApp", "Interaction " + (respTypeClazz == null ? "null" : respTypeClazz.getName()) + " null request");
          return response;
        }

        // 请求预处理操作
        try {
          boolean prepared = request.prepare();
          if (!prepared) {
            LogHelper.w("TheApp", "Interaction " + request.getClass().getName() +
                " unprepared");
            return response;
          }
        } catch (Exception e) {
          LogHelper.e("TheApp", "Interaction " + request.getClass().getName() +
              " prepare error", e);
          return response;
        }

        // URL, body and method are read only after prepare, so prepare can set up the state they
        // depend on.
        String reqUrl = request.makeUrl();
        String data = request.toData();
        int method = request.httpMethod();

        HttpResult result;
        // Each branch logs before sending, and the POST branch passes a gzip flag only for
        // IReqeustEx requests.
        switch (method) {
          case POST_METHOD:
            LogHelper.d("TheApp", "==>> HTTP "+ request.httpMethodName() +":" + reqUrl + " data:" + data);
            if(request instanceof IReqeustEx) {
              result = HTTPRequest.POST(reqUrl, data, ((IReqeustEx) request).needGzip(), request);
            }
            else {
              result = HTTPRequest.POST(reqUrl, data, request);
            }
            break;
          case FILE_POST_METHOD:
            LogHelper.d("TheApp", "==>> HTTP "+ request.httpMethodName() +":" + reqUrl + " file:" + data);
            if(request instanceof IReqeustEx) {
              result = HTTPRequest.POSTFile(reqUrl, data, request, ((IReqeustEx) request).isGzipFile());
            }
            else {
              result = HTTPRequest.POSTFile(reqUrl, data, request, false);
            }
            break;
          case GET_METHOD:
          default:
            LogHelper.d("TheApp", "==>> HTTP "+ request.httpMethodName() +":" + reqUrl);
            result = HTTPRequest.GET(reqUrl, request);
        }

        // 实例化对应的Response对象, 除了需要各个Interation处理的http错误以外其它错误都由由基类进行统一处理
        String resBody;
        IInteraction.InterResponse reObject;
        try {
          // reObject keeps the instance so that later nulling of response on a non-200 status does
          // not lose the object that still has to be retrospected.
          reObject = response = respTypeClazz.newInstance();
          reObject.setHttpResult(result);
          // 与指定的request进行关联
          reObject.relateTo(request);
        } catch (Exception e) {
          LogHelper.e("TheApp", "Interaction." + request.httpMethodName() +" " + respTypeClazz.getName() + " err", e);
          return null;
        }

        try {
          // the response is retrospected whether or not handling the result succeeds
          try {
            // Only a 200 body is parsed; any other code gives null even though the response was
            // built and is still retrospected.
            if (result.getCode() == HttpURLConnection.HTTP_OK) {
              resBody = result.body();
              LogHelper.d("TheApp", "==<< HTTP "+ request.httpMethodName() +" RESP:"+resBody);
              reObject.parseFrom(resBody);
            }
            else {
              LogHelper.d("TheApp", "==<< HTTP "+ request.httpMethodName() +" RESP: code:"+result.getCode());
              response = null;
            }
          } finally {
            try {
              // The inner try keeps a retrospect error from replacing the outcome of handling the
              // body.
              reObject.retrospect();
            } catch (Exception e) {
              LogHelper.e("TheApp", "Interaction." + request.httpMethodName() +" " + respTypeClazz.getName() + " retro error", e);
            }
          }
        } catch (Exception e) {
          // Exceptions from body() or from fromJson, other than the JSONException that parseFrom
          // handles itself, end here and give null.
          LogHelper.e("TheApp", "Interaction." + request.httpMethodName() +" " + respTypeClazz.getName() + " err", e);
          response = null;
        }
      } while (false);
      return response;
    }

    /**
     * Follows the same flow as httpRequestToResponse, except that the request builds the response
     * itself and the status code and URL are logged before parsing.
     */
    static <T extends InterResponse> T httpReq_for_layedResponse(InterRequest request) {
      T response = null;
      do {

        if (request == null) {
          LogHelper.w("TheApp", "Interaction  null request");
          return response;
        }

        // 请求预处理操作
        try {
          boolean prepared = request.prepare();
          if (!prepared) {
            LogHelper.w("TheApp", "Interaction " + request.getClass().getName() + " unprepared");
            return response;
          }
        } catch (Exception e) {
          LogHelper.e("TheApp", "Interaction " + request.getClass().getName() + " prepare error", e);
          return response;
        }

        String reqUrl = request.makeUrl();
        String data = request.toData();

        int method = request.httpMethod();

        HttpResult result;
        switch (method) {
          case POST_METHOD:
            LogHelper.d("TheApp", "==>> HTTP " + request.httpMethodName() + ":" + reqUrl + " data:" + data);
            if (request instanceof IReqeustEx) {
              result = HTTPRequest.POST(reqUrl, data, ((IReqeustEx) request).needGzip(), request);
            } else {
              result = HTTPRequest.POST(reqUrl, data, request);
            }
            break;
          case FILE_POST_METHOD:
            LogHelper.d("TheApp", "==>> HTTP " + request.httpMethodName() + ":" + reqUrl + " file:" + data);
            if (request instanceof IReqeustEx) {
              result = HTTPRequest.POSTFile(reqUrl, data, request, ((IReqeustEx) request).isGzipFile());
            } else {
              result = HTTPRequest.POSTFile(reqUrl, data, request, false);
            }
            break;
          case GET_METHOD:
          default:
            LogHelper.d("TheApp", "==>> HTTP " + request.httpMethodName() + ":" + reqUrl);
            result = HTTPRequest.GET(reqUrl, request);
        }

        String resBody;
        IInteraction.InterResponse reObject;
        try {
          // The cast throws for a request that is not an ILayResponse, and the catch below logs
          // this and returns null.
          reObject = response = ((ILayResponse) request).layResponse();
          if (reObject == null) {
            LogHelper.e("TheApp", "Interaction." + request.httpMethodName() + " " + request.getClass().getName() + " generate empty instance response");
            return response;
          }
          response.setHttpResult(result);
          // 与指定的request进行关联
          response.relateTo(request);
        } catch (Exception e) {
          LogHelper.e("TheApp", "Interaction." + request.httpMethodName() +" " + request.getClass().getName() + " err", e);
          return null;
        }

        try {
          // the response is retrospected whether or not handling the result succeeds
          try {
            LogHelper.d("TheApp", "==>> HTTP -result.getCode=" + result.getCode() + ",reqUrl=" + reqUrl);
            if (result.getCode() == HttpURLConnection.HTTP_OK) {
              resBody = result.body();
              LogHelper.d("TheApp", "==<< HTTP "+ request.httpMethodName() +" RESP:"+resBody);
              response.parseFrom(resBody);
            }
            else {
              LogHelper.d("TheApp", "==<< HTTP "+ request.httpMethodName() +" RESP: code:"+result.getCode());
              // reObject still holds the instance, so the finally block can retrospect it after
              // response is set to null.
              response = null;
            }
          } finally {
            try {
              reObject.retrospect();
            } catch (Exception e) {
              LogHelper.e("TheApp", "Interaction." + request.httpMethodName() +" " + request.getClass().getName() + " retro error", e);
            }
          }
        } catch (Exception e) {
          LogHelper.e("TheApp", "Interaction." + request.httpMethodName() +" " + request.getClass().getName() + " err", e);
          response = null;
        }
      } while (false);
      return response;
    }
  }
}
