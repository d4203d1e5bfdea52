package cn.sybedor.android.sdk.net;

/**
 * Receives a request's result object, a failure with its response code, exception and raw response
 * text, or progress counts.
 */
public interface KPCallback {
	
	public void onSuccess(Object obj);
	
	public void onFail(int respCode,KPException e,String responseStr);
	
	public void onProgress(long curr, long total);
}
