/*
 * Static helpers that call the master server over HTTPS with Apache HttpClient and return its raw
 * reply text. The upload request builds a JSON body from bytes or a stream through MasterHelper
 * and posts it to the URI from _genUploadURI. The commit posts the commit JSON, while the download
 * request and the proxy lookup use GET. Every reply is read by _getResponseStr, and only the
 * download reply is parsed, into a RequestDownloadParse. The host for all calls comes from the
 * mutable static SybeDorMaster.ServerURL.
 */
package cn.sybedor.android.kss.appmaster;

import cn.sybedor.android.kss.KssDownload;
import cn.sybedor.android.kss.KssUpload;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class KssMasterExample {
	
	@Deprecated
	public static String request_Upload(HttpClient client, byte[] bt) throws Exception
	{
		// The target URI carries customer_id and client_ip in its query, and the body is the JSON
		// request text.
		final HttpPost httpPost = new HttpPost(_genUploadURI());
		String requestStr = MasterHelper.genRequestUploadJson(bt).toString();
		httpPost.setEntity(new StringEntity(requestStr));
		HttpResponse httpResponse = null;
		try {
			// Only execute is guarded, because building the body happens before any connection
			// exists, so there is nothing to abort at that point.
			httpResponse = client.execute(httpPost);
		} catch (Exception e) {
			// Aborting releases the connection held by this request before the exception is passed
			// on to the caller.
			httpPost.abort();
			throw e;
		}
		// The reply is returned unparsed, and the caller decides how to read it before uploading
		// blocks.
		String responseStr = _getResponseStr(httpResponse);
		//可以在此对服务器返回的字符串进行解析，然后上传块
		return responseStr;
	}
	
	@Deprecated
	public static String request_Upload(HttpClient client, InputStream inputStream) throws Exception
	{
		final HttpPost httpPost = new HttpPost(_genUploadURI());
		String requestStr = MasterHelper.genRequestUploadJson(inputStream).toString();
		httpPost.setEntity(new StringEntity(requestStr));
		HttpResponse httpResponse = null;
		try {
			httpResponse = client.execute(httpPost);
		} catch (Exception e) {
			httpPost.abort();
			throw e;
		}
		String responseStr = _getResponseStr(httpResponse);
		//可以在此对服务器返回的字符串进行解析，然后上传块
		return responseStr;
	}
	
	@Deprecated
	public static String commite_Upload(HttpClient httpClient, KssUpload.UploadResult result) throws Exception
	{
		// Port -1 makes the URI use the default port for the scheme, and the null query and
		// fragment leave both out.
		URI uri = URIUtils.createURI("https", SybeDorMaster.ServerURL, -1, 
				"/upload_commit", null, null);
		JSONObject commitJson = MasterHelper.genCommiteUploadJson(result);
		String commitJsonStr = commitJson.toString();
		StringEntity entity = new StringEntity(commitJsonStr);
		HttpPost httpPost = new HttpPost(uri);
		httpPost.setEntity(entity);
		HttpResponse httpResponse = httpClient.execute(httpPost);
		return _getResponseStr(httpResponse);
	}
	
	@Deprecated
	public static KssDownload.RequestDownloadInfo request_Download(HttpClient httpClient, String storeID) throws Exception{
		
		URI uri = URIUtils.createURI("https", SybeDorMaster.ServerURL, -1, 
				"/request_download", "store_id=" + storeID, null);
		HttpGet httpGet = new HttpGet(uri);
		HttpResponse httpResponse = httpClient.execute(httpGet);
		String requestDownloadStr = _getResponseStr(httpResponse);
		// The parsed object is returned as KssDownload.RequestDownloadInfo, so
		// RequestDownloadParse is used through that type.
		RequestDownloadParse requestDownloadInfo = new RequestDownloadParse();
		requestDownloadInfo.parseRequestDownloadInfo(requestDownloadStr);
		return requestDownloadInfo;
	}
	
	@Deprecated
	public static String getProxies( HttpClient httpClient) throws Exception{
		URI uri;
		List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
		// An empty parameter list formats to an empty string, so this request carries no query
		// parameters.
		String strGetParam = URLEncodedUtils.format(urlParams, "UTF-8");

		uri = URIUtils.createURI("https", SybeDorMaster.ServerURL, -1, 
				"/get_proxies", strGetParam, null);
 
		HttpGet httpGet = new HttpGet(uri);
		HttpResponse httpResponse = httpClient.execute(httpGet);
		return _getResponseStr(httpResponse);
	}
	
	/**
	 * Builds the upload request URI, with both query values URL-encoded as UTF-8.
	 */
	private static URI _genUploadURI() throws Exception{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("customer_id", "YOUR_CUSTOMER_ID"));
		params.add(new BasicNameValuePair("client_ip", "127.0.0.1"));
		return URIUtils.createURI("https", SybeDorMaster.ServerURL, -1, 
				"/request_upload", URLEncodedUtils.format(params, "UTF-8"), null);
	}
	
	/**
	 * Reads the whole entity body as text, and is the shared reader for every call above.
	 */
	private static String _getResponseStr(HttpResponse httpResponse) throws Exception{
		BufferedReader in = null;
	    StringBuffer sb = new StringBuffer();
	    try{
	        in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
	        String str = "";
	        // readLine strips line terminators, so a body of "a\nb" comes back as "ab".
	        while((str = in.readLine()) != null)
	        {
	        	sb.append(str);
	        }
	    }
	    finally
	    {
	        if(in != null)
	        {
	            try
	            {
	                // The reader is closed in finally, so it is released even when reading throws
	                // and the read error still reaches the caller.
	                in.close();
	            }
	            catch(Exception e)
	            {
	                // A failure on close is only printed, so it cannot replace the result or hide
	                // an earlier read error.
	                e.printStackTrace();
	            }
	        }
	    }
	    return sb.toString();
	}
	
}
