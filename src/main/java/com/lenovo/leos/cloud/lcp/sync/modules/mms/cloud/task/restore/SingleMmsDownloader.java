/*
 * Downloads one restored MMS from the server. revert posts the JSON body, and wapperResult reads
 * the byte count in the metadata-length header. It parses that many leading bytes of the ungzipped
 * response as UTF-8 JSON to fill the entity, then streams the remaining bytes into the zip file
 * chosen for that entity. flow counts the bytes read, and saveError carries a file-stage
 * IOException back to revert.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.restore;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMmsDownloader {

	/**
	 * Never reset, so it sums the bytes of every revert made on this instance: each metadata
	 * length plus the file bytes.
	 */
	private long             flow = 0l;
	protected HttpRequestMachine httpMachine;
	private JSONObject body;
	private Context context = ContextUtil.getContext();
	private IOException saveError;
	
	public SingleMmsDownloader(JSONObject body,
			HttpRequestMachine httpMachine) {
		this.body = body;
		this.httpMachine = httpMachine;
	}
	public long getFlow() {
		return flow;
	}

	public RequestMmsEntity revert() throws IOException {
		LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
		BizURIRoller roller = new BizURIRoller(LDSUtil.getMmsServer() , "revert" , lenovoId , "contact.cloud.lps.lenovo.com");
		HttpResponse httpResponse = this.httpMachine.post(roller, body.toString(), "UTF-8");
		// Cleared before parsing so that an error left by an earlier call is not rethrown.
		saveError = null;
		RequestMmsEntity result = wapperResult(httpResponse,RequestMmsEntity.class);
		if (saveError != null) {
			IOException error = saveError;
			saveError = null;
			throw error;
		}
		return result;
	}

	
	private RequestMmsEntity wapperResult(HttpResponse httpResponse, Class<? extends RequestMmsEntity> clazz) {
		RequestMmsEntity entity = null;
		InputStream is = null;
		FileOutputStream fos =null;
		File  file = null;
		try {
			entity = clazz.newInstance();
			// With the header "300", the first 300 body bytes are metadata and all later bytes go
			// to the file.
			Integer metaLength = Integer.valueOf(httpResponse.getHeaders("metadata-length")[0].getValue());
			is = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());
			if (metaLength < 0) {
				throw new IOException("Invalid metadata-length: " + metaLength);
			}
			byte[] buffer =new byte[1024];
			/**********读取元数据流程开始*************/
			ByteArrayOutputStream metaOut = new ByteArrayOutputStream(Math.min(metaLength, buffer.length));
			int remaining = metaLength;
			int len;
			// Reads at most the remaining count per pass, so no file bytes are taken into the
			// metadata, and it stops early if the stream ends.
			while (remaining > 0 && (len = is.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
				metaOut.write(buffer, 0, len);
				remaining -= len;
			}
			String metadata=new String(metaOut.toByteArray(),"UTF8");
			flow+=metaLength;
			JSONObject meta=new JSONObject(metadata);
			entity.parse(meta);
			/*************读取元数据流程结束*****************/
			file = MmsFileUtil.getZipFile(entity);
			fos = new FileOutputStream(file);
			
			len = is.read(buffer,0,1024);
			// A read of 0 or -1 ends the copy.
			while(len>0){
				fos.write(buffer, 0, len);
				flow+=len;
				len = is.read(buffer,0,1024);
			}
			fos.flush();
			entity.setTmpFilepath(file.getAbsolutePath());

		}  catch (IOException e) {
			entity = null;
			e.printStackTrace();
			// Only an IOException raised after the file exists is rethrown by revert. Earlier I/O
			// failures just return null.
			if (file != null) {
				file.delete();
				saveError = e;
			}
		} catch (IllegalAccessException e) {
			entity = null;
			e.printStackTrace();
		} catch (InstantiationException e) {
			entity = null;
			e.printStackTrace();
		} catch (JSONException e) {
			entity = null;
			e.printStackTrace();
		}finally{
			IOUtil.close(fos, is);
		}
		return entity;
	}
}
