/*
 * Holds one API call record that Jackson writes field by field, because field visibility is set to
 * any, so the client key, IP, create time and cause appear in the JSON even though they have no
 * getters. The few getters serve readers of the record, such as the tests.
 */
package com.lc.ibps.auth.persistence.entity;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.Date;

/**
 * One API invoke record; it goes to the authorization server as JSON.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class AuthApiInvokePo {

	private String uri;
	private String clientKey;
	private String account;
	private Date createTime;
	private String ip;
	/**
	 * The tests expect Y for a call that was let through and N for one that was refused.
	 */
	private String status;
	private String cause;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}
}
