package cn.sybedor.android.sdk.net;

import cn.sybedor.android.kss.KssDef;
import cn.sybedor.client.http.ProgressListener;

/**
 * Forwards each callback event to an optional wrapped KPCallback and drops the event when none is
 * wrapped. It also exposes two listeners for the transfer layers: a ProgressListener for HTTP and
 * a KssDef.OnUpDownload for KSS. Both send their progress through this object's own onProgress, so
 * a subclass override or the wrapped callback receives it. For KSS progress, call setTotalSize
 * before the transfer starts.
 */
public class KPCallbackAdapter implements KPCallback {
	
	private KPCallback cb;
	
	public KPCallbackAdapter() {}
	
	public KPCallbackAdapter(KPCallback cb) {
		this.cb = cb;
	}

	@Override
	public void onSuccess(Object obj) {
		if (cb != null) {
			cb.onSuccess(obj);
		}
	}

	@Override
	public void onFail(int respCode, KPException e, String responseStr) {
		if (cb != null) {
			cb.onFail(respCode, e, responseStr);
		}
	}

	@Override
	public void onProgress(long curr, long total) {
		if (cb != null) {
			cb.onProgress(curr, total);
		}
	}
	
	private ProgressListener lr = new ProgressListener() {
		@Override
		public void started() {}
		@Override
		public void processing(long bytes, long currProcess) {
			// Passes the two values on unchanged, as curr and total.
			KPCallbackAdapter.this.onProgress(bytes, currProcess);
		}
		@Override
		public void completed() {}
		@Override
		public int getUpdateInterval() {
			return 500;
		}
	};

	/**
	 * Stays 0 until setTotalSize is called, and 0 is then what OnTransData reports as the total.
	 */
	private long totalSize;
	public  void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	
	private KssDef.OnUpDownload klr = new KssDef.OnUpDownload() {
		@Override
		public boolean OnTransFail(int tryCountAfterFail) {
			// Allows a retry while the failure count is 3 or less. Counts 1 to 3 return true, and
			// 4 or more return false.
			if (tryCountAfterFail > 3)
				return false;
			else
				return true;
		}
		@Override
		public boolean OnTransData(int dataLen) {
			// The length of this chunk is passed as curr, together with the totalSize stored
			// earlier.
			KPCallbackAdapter.this.onProgress(dataLen, totalSize);
			return true;
		}
	};

	public ProgressListener getLr() {
		return lr;
	}

	public KssDef.OnUpDownload getKlr() {
		return klr;
	}
	
	
}
