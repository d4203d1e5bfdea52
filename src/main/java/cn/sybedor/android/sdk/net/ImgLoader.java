/*
 * Fetches an image with a blocking HTTP GET on the calling thread and decodes it into a Drawable.
 * The result goes to a listener: onSuccess with the image, or onFail with any exception raised
 * while connecting, reading, decoding or closing. Call load from a worker thread, because Android
 * does not allow network access on the main thread.
 */
package cn.sybedor.android.sdk.net;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImgLoader {
	
	private String url;
	private ImgLoadListener ls;
	
	public ImgLoader(String url,ImgLoadListener ls) {
		this.url = url;
		this.ls = ls;
	}
	
	/**
	 * Any exception in the try block, including the status error raised by doGet, goes to onFail,
	 * and onSuccess is then skipped.
	 */
	public void load() {
		try {
			InputStream is = doGet();
			Drawable img = Drawable.createFromStream(is, "imgCode");
			is.close();
			ls.onSuccess(img);
		} catch (Exception e) {
			ls.onFail(e);
		}
	}
	
	private InputStream doGet() throws Exception {
		URL url = new URL(this.url);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("GET");
		int code = con.getResponseCode();
		// For any status other than 200, the method closes the connection and throws with the code
		// as its message; a 404, for example, becomes an Exception whose message is "404".
		if (code != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			throw new Exception(code + "");
		}
		return con.getInputStream();
	}


	public interface ImgLoadListener {
		
		public void onSuccess(Drawable img);
		
		public void onFail(Exception e);
		
	}
}
