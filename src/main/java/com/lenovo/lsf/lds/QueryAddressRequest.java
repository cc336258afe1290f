package com.lenovo.lsf.lds;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lenovo.lsf.common.Device;
import com.lenovo.lsf.http.AbstractHttpRequest;
import com.lenovo.lsf.http.RequestFailedException;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * QueryAddressRequest sends the address query to the LDS server, which
 * returns a ServerAddress info. It extends the AbstractHttpRequest and
 * overrides the getRequest, handleError and handleSuccess methods.
 * 
 */
public class QueryAddressRequest extends AbstractHttpRequest {

	private  String ldsDefault = "http://lds.vendor.example/";
	private static final String URL_LDS_PATH_21 = "addr/2.1/query?";
	private static final String TAG = "QueryAddressRequest";

	private Context context = null;
	private ServerAddress serverAddr = null;
	private long serverDate = 0;
	private String sid = null;
	private String mLocStr = null;

	public ServerAddress getServerAddress() {
		return serverAddr;
	}

	public void setServerAddress(ServerAddress serverAddr) {
		this.serverAddr = serverAddr;
	}

	/**
	 * Initialization the HttpClient, Context, sid and loc.
	 * 
	 * @param client
	 *            The HttpClient.
	 * @param context
	 *            The Context.
	 * @param sid
	 *            The SID.
	 * @param loc
	 *            The Locale.
	 */
	public QueryAddressRequest(final HttpClient client, final Context context,
			final String sid, final String loc) {
		super(client);
		this.context = context;
		this.sid = sid;
		mLocStr = loc;
	}

	/**
	 * Generator the HttpUriRequest.
	 */
	@Override
	public HttpUriRequest getRequest() {
		String enURL = null;
		String requestURL = null;

		enURL = ldsDefault + URL_LDS_PATH_21;
		// set the sid
		requestURL = enURL + "sid=" + sid;
		try {
			requestURL += "&didt="+LDSCodecV1.encode(Device.getDeviceidType(context));
			requestURL += "&did="+LDSCodecV1.encode(Device.getDeviceId(context));
			requestURL += "&dm="+LDSCodecV1.encode(Device.getModel(context));
			requestURL += "&dv="+LDSCodecV1.encode(Device.getManufacture(context));
		} catch (Exception e) {
			Log.e("QueryAddressRequest.getRequest",e.toString());
		}
		
		// add sim country
		TelephonyManager telMan = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String simCountry = telMan.getSimCountryIso();
		if (simCountry != null && simCountry.length() > 0) {
			requestURL = requestURL + "&simcountry=" + simCountry.toUpperCase();
		}
		
		// add os local
		requestURL = requestURL + "&oslocale=" + Locale.getDefault();
			
		if (mLocStr != null && mLocStr.length() > 0) {
			// add requested locale in LDS request if provided
			requestURL += "&locale=" + mLocStr;
		}		

		Log.d("QueryAddressRequest.getRequest", "url=" + requestURL);
		return generateGetRequest(requestURL);
	}

	public String getLdsDefault() {
		return ldsDefault;
	}

	public void setLdsDefault(String ldsDefault) {
		this.ldsDefault = ldsDefault;
	}
	
	/**
	 * It is called when the response status is not 200.
	 */
	@Override
	protected void handleError(HttpResponse httpResponse)
			throws RequestFailedException {

		if(httpResponse.getStatusLine().getStatusCode() >= 400 && httpResponse.getStatusLine().getStatusCode() < 500)
            Log.e(TAG, "Bad request. Response=" + httpResponse);
        else throw new RequestFailedException(
                "Unknow Exception:" + httpResponse.getStatusLine().toString());   		

	}


	/**
	 * Parse the server address from the successful response.
	 */
	@Override
	protected void handleSuccess(HttpResponse httpResponse)
			throws RequestFailedException {

		String response = null;
		try {
			response = EntityUtils.toString(httpResponse.getEntity());
			serverAddr = ServerAddress.parse(response);
		} catch (ParseException e) {
			throw new RequestFailedException("ParseException", e);
		} catch (IOException e) {
			throw new RequestFailedException("IOException", e);
		} 
	}

	/**
	 * @return the serverDate 
	 */
	public long getServerDate() {
		return serverDate;
	}

}
