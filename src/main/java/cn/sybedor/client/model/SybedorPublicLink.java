package cn.sybedor.client.model;

/**
 * A share link and the code that opens it.
 */
public class SybedorPublicLink {

	private String url;

	private String accessCode;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAccessCode() {
		return accessCode;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}
}
