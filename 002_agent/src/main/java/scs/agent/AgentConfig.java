/*
 * Validates the station agent's connection settings and normalizes them into an immutable record.
 * They come either from the fixed deployment constants or from values entered by hand. Every
 * failure is reported as an IllegalArgumentException with a user-facing message.
 */
package scs.agent;

import java.net.URI;
import java.util.Locale;

record AgentConfig(URI baseUrl, long computerId, String deviceToken, String software, String apiKey,
		String licenseKey,
		boolean allowShutdown) {
	/**
	 * Refuses to build a config until the compiled-in API key has the SAPI- form; read performs
	 * all remaining checks.
	 */
	static AgentConfig forDeployment(String computerText, String token, String licenseKey, boolean allowShutdown) {
		if (!DeploymentSettings.SOFTWARE_API_KEY.matches("SAPI-[a-f0-9]{64}")) {
			throw new IllegalArgumentException("The deployment API key must be configured before building the agent.");
		}
		return read(DeploymentSettings.SERVER_URL, computerText, token, DeploymentSettings.SOFTWARE_ID,
				DeploymentSettings.SOFTWARE_API_KEY, licenseKey, allowShutdown);
	}

	static AgentConfig read(String url, String computerText, String token, String software, String apiKey,
			String licenseKey, boolean allowShutdown) {
		URI parsed = URI.create(url.strip());
		String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
		// Plain HTTP is accepted only for these loopback hosts; URI.getHost returns an IPv6
		// literal with its brackets, hence "[::1]".
		boolean loopback = host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
		// Rejects a missing host, embedded credentials, a query or a fragment, and any scheme
		// other than https or loopback http.
		if (host.isBlank() || parsed.getUserInfo() != null || parsed.getQuery() != null
				|| parsed.getFragment() != null
				|| !("https".equalsIgnoreCase(parsed.getScheme())
						|| loopback && "http".equalsIgnoreCase(parsed.getScheme()))) {
			throw new IllegalArgumentException("Enter an HTTPS server URL. HTTP is allowed only on localhost.");
		}
		long computerId;
		try {
			computerId = Long.parseLong(computerText.strip());
		} catch (NumberFormatException exception) {
			throw new IllegalArgumentException("Enter the numeric computer ID from Devices.");
		}
		software = software.strip();
		// Computer IDs start at 1; the license key's prefix and hex digits are case-insensitive,
		// unlike the API key's.
		if (computerId < 1 || !token.matches("[A-Za-z0-9]{64}") || !software.matches("[a-z0-9_-]{1,64}")
				|| !apiKey.matches("SAPI-[a-f0-9]{64}")
				|| !licenseKey.matches("(?i)LIC-[a-f0-9]{48}")) {
			throw new IllegalArgumentException(
					"Check the station token, software ID, API key, and license key.");
		}
		return new AgentConfig(
				URI.create(parsed.toString().replaceAll("/+$", "") + "/"), computerId, token, software, apiKey,
				licenseKey, allowShutdown);
	}

	/**
	 * Prints only the station number, so the token and keys never appear when the record is
	 * printed.
	 */
	@Override
	public String toString() {
		return "Station " + computerId;
	}
}
