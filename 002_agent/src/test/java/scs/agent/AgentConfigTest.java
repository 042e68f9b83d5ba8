/*
 * Tests AgentConfig.read through its seven-argument form. One call with padded but valid values
 * checks how each field is normalised. A run of single-field changes then checks which inputs are
 * refused and with which message. In these cases all URL faults share one text, while the token,
 * software ID, API key, licence key and a zero computer ID share another.
 */
package scs.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;

import org.junit.jupiter.api.Test;

class AgentConfigTest {
	private static final String URL_RULE = "Enter an HTTPS server URL. HTTP is allowed only on localhost.";
	/**
	 * The same refusal text is expected for a bad token, software ID, API key or licence key, and
	 * for the computer ID 0.
	 */
	private static final String PATTERN_RULE = "Check the station token, software ID, API key, and license key.";

	private static AgentConfig read(String url, String computer, String token, String software, String apiKey,
			String license) {
		return AgentConfig.read(url, computer, token, software, apiKey, license, false);
	}

	private static void refused(String message, String url, String computer, String token, String software,
			String apiKey, String license) {
		assertEquals(message, assertThrows(IllegalArgumentException.class,
				() -> read(url, computer, token, software, apiKey, license)).getMessage());
	}

	@Test
	void readAcceptsOnlyWellFormedSettings() {
		String token = Harness.TOKEN, key = Harness.API_KEY, license = Harness.LICENSE;
		// Spaces around the URL, computer ID and software ID are expected to be trimmed. The
		// licence goes in as "lic-0B0B…", with its prefix lowercased and its hex uppercased from
		// the harness value "LIC-0b0b…", and must still be accepted.
		AgentConfig config = read(" https://cafe.example/api// ", " 12 ", token, " cafe-agent ", key,
				license.toUpperCase().replace("LIC", "lic"));
		// The doubled slash after "api" is expected to collapse to a single trailing slash.
		assertEquals(URI.create("https://cafe.example/api/"), config.baseUrl());
		assertEquals(12, config.computerId());
		assertEquals("cafe-agent", config.software());
		assertEquals("Station 12", config.toString());
		// Plain HTTP is accepted for loopback hosts given by name, as an IPv4 address and as a
		// bracketed IPv6 address.
		for (String url : new String[] { "http://localhost:8000", "http://127.0.0.1", "http://[::1]:8000" }) {
			read(url, "1", token, "cafe-agent", key, license);
		}
		// Each of these is refused with the URL rule: plain HTTP to another host, a non-HTTP
		// scheme, user info, a query, a fragment and an empty host.
		for (String url : new String[] { "http://cafe.example", "ftp://localhost", "https://user@cafe.example",
				"https://cafe.example/?q=1", "https://cafe.example/#top", "https:///path" }) {
			refused(URL_RULE, url, "1", token, "cafe-agent", key, license);
		}
		// A non-numeric computer ID gets its own message, while 0 below is numeric and still falls
		// under the pattern rule.
		refused("Enter the numeric computer ID from Devices.", "https://cafe.example", "one", token, "cafe-agent",
				key, license);
		refused(PATTERN_RULE, "https://cafe.example", "0", token, "cafe-agent", key, license);
		// The harness token is 60 characters of "Token" plus "0000", 64 in all, so dropping the
		// first character leaves 63.
		refused(PATTERN_RULE, "https://cafe.example", "1", token.substring(1), "cafe-agent", key, license);
		// A software ID with a capital letter and a space is refused, whereas lowercase
		// "cafe-agent" passes.
		refused(PATTERN_RULE, "https://cafe.example", "1", token, "Cafe Agent", key, license);
		// Uppercasing the API key's hex is refused, unlike the licence key above, so the key is
		// expected to be case-sensitive.
		refused(PATTERN_RULE, "https://cafe.example", "1", token, "cafe-agent", key.toUpperCase(), license);
		refused(PATTERN_RULE, "https://cafe.example", "1", token, "cafe-agent", key, license + "0");
	}
}
