package com.lc.ibps.base.core.util;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Application-wide settings for static callers.
 */
@Component
public class AppUtil implements EnvironmentAware {

	private static Environment environment;

	@Override
	public void setEnvironment(Environment environment) {
		AppUtil.environment = environment;
	}

	/**
	 * Whether tenant mode is on: the setting security.tenant.enable, off by default.
	 */
	public static boolean isTenant() {
		return environment != null && environment.getProperty("security.tenant.enable", Boolean.class, false);
	}
}
