/*
 * Carries the outcome of an authorization call. The state starts as SUCCESS's code, so a fresh
 * result counts as a success until a state is set. Variables hold extras such as a call limit.
 * Jackson writes the result through its getters.
 */
package com.lc.ibps.cloud.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of a call: state, cause, data and named variables. Its JSON form is what the filters
 * print as a response body.
 */
public class APIResult<T> {

	/**
	 * Starts at 200, so isSuccess holds until some other code is set.
	 */
	private int state = StateEnum.SUCCESS.getCode();
	private String cause;
	private T data;
	private Map<String, Object> variables = new HashMap<>();

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	public Object getVariable(String name) {
		// Returns null when setVariables was given null, whereas addVariable would then throw
		// NullPointerException.
		return variables == null ? null : variables.get(name);
	}

	public void addVariable(String name, Object value) {
		variables.put(name, value);
	}

	/**
	 * Without this annotation, Jackson would write a "success" property from this getter next to
	 * state.
	 */
	@JsonIgnore
	public boolean isSuccess() {
		return state == StateEnum.SUCCESS.getCode();
	}

	public String toJsonString() {
		return JacksonUtil.toJsonString(this);
	}

	@Override
	public String toString() {
		// Logging a result prints its full JSON; data that cannot be serialized makes this throw
		// IllegalArgumentException.
		return toJsonString();
	}
}
