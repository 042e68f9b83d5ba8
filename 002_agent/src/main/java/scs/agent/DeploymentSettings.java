/*
 * Fixed server URL, software ID and API key that forDeployment reads.
 */
package scs.agent;

final class DeploymentSettings {
	static final String SERVER_URL = "http://127.0.0.1:8000";
	static final String SOFTWARE_ID = "cafe-agent";
	static final String SOFTWARE_API_KEY = "";

	private DeploymentSettings() {
	}
}
