/*
 * Plain account bean that the accountInfo callback hands over; each getter and setter pairs with
 * one private field and applies no check, so the values are exactly what the response filled in.
 */
package cn.sybedor.client.model;

/**
 * The account as accountInfo reports it; quotas in bytes.
 */
public class SybedorUser {

	private String userName;

	private long userId;

	/**
	 * KPOpenAPITest expects a new user's total to equal FileStore.DEFAULT_QUOTA.
	 */
	private long quotaTotal;

	private long quotaUsed;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getQuotaTotal() {
		return quotaTotal;
	}

	public void setQuotaTotal(long quotaTotal) {
		this.quotaTotal = quotaTotal;
	}

	public long getQuotaUsed() {
		return quotaUsed;
	}

	public void setQuotaUsed(long quotaUsed) {
		this.quotaUsed = quotaUsed;
	}
}
