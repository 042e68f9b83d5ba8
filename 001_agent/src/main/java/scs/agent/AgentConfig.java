/*
 * Validates raw station settings and turns them into an immutable record. The server URL must be
 * HTTPS, or HTTP on a loopback host, with no user info, query or fragment. The computer ID must be
 * a positive long, and the token, software ID, API key and license key must each match a fixed
 * pattern. Any failure raises IllegalArgumentException with a message meant for the user.
 */
package scs.agent;

import java.net.URI;
import java.util.Locale;

record AgentConfig(URI baseUrl, long computerId, String deviceToken, String software, String apiKey, String licenseKey, boolean allowShutdown) {

    /** Builds the configuration from the values fixed at build time; refuses while no API key is configured. */
    static AgentConfig forDeployment(String computerId, String deviceToken, String licenseKey, boolean allowShutdown) {
        if (!DeploymentSettings.SOFTWARE_API_KEY.matches("SAPI-[a-f0-9]{64}")) throw new IllegalArgumentException("The deployment API key must be configured before building the agent.");
        return read(DeploymentSettings.SERVER_URL, computerId, deviceToken, DeploymentSettings.SOFTWARE_ID, DeploymentSettings.SOFTWARE_API_KEY, licenseKey, allowShutdown);
    }

    /** Accepts only cleartext on loopback; every other endpoint must use HTTPS. */
    static AgentConfig read(String base, String computer, String token, String software, String key, String license, boolean allowShutdown) {
        URI uri = URI.create(base.strip());
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // URI.getHost returns IPv6 literals with their brackets, so the IPv6 loopback is compared
        // as "[::1]".
        boolean loopback = host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
        // && binds tighter than ||, so plain http passes only when the host is loopback, and any
        // other scheme is rejected.
        if (host.isBlank() || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || !("https".equalsIgnoreCase(uri.getScheme()) || loopback && "http".equalsIgnoreCase(uri.getScheme())))
            throw new IllegalArgumentException("Enter an HTTPS server URL. HTTP is allowed only on localhost.");
        long computerId;
        try {
            computerId = Long.parseLong(computer.strip());
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Enter the numeric computer ID from Devices.");
        }
        String product = software.strip();
        if (computerId < 1 || !token.matches("[A-Za-z0-9]{64}") || !product.matches("[a-z0-9_-]{1,64}") || !key.matches("SAPI-[a-f0-9]{64}") || !license.matches("(?i)LIC-[a-f0-9]{48}"))
            throw new IllegalArgumentException("Check the station token, software ID, API key, and license key.");
        URI normalized = URI.create(uri.toString().replaceAll("/+$", "") + "/");
        return new AgentConfig(normalized, computerId, token, product, key, license, allowShutdown);
    }

    @Override
    public String toString() {
        return "Station " + computerId;
    }
}
