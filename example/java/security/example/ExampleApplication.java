package security.example;

import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.oauth.client.filter.AccessTokenGeneratorFilter;
import com.lc.ibps.cloud.oauth.client.filter.AccessTokenValidatorFilter;
import com.lc.ibps.cloud.oauth.client.filter.PermissionValidatorFilter;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host of the filters: Spring Boot registers the three filter beans in their order, and
 * one endpoint behind them answers with what the request context holds. The authorization
 * server is the stand-in of stubs/.
 */
@SpringBootApplication(scanBasePackages = { "com.lc.ibps", "security" })
@RestController
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@Bean
	public AccessTokenGeneratorFilter accessTokenGeneratorFilter() {
		return new AccessTokenGeneratorFilter();
	}

	@Bean
	public AccessTokenValidatorFilter accessTokenValidatorFilter() {
		return new AccessTokenValidatorFilter();
	}

	@Bean
	public PermissionValidatorFilter permissionValidatorFilter() {
		return new PermissionValidatorFilter();
	}

	@RequestMapping("/**")
	public Map<String, Object> context(HttpServletRequest request) {
		Map<String, Object> context = new LinkedHashMap<>();
		context.put("uri", request.getRequestURI());
		context.put("account", ContextUtil.getCurrentUserAccount());
		context.put("clientId", ContextUtil.getCurrentClientId());
		context.put("tenantId", ContextUtil.getCurrentTenantId());
		return context;
	}
}
