/*
 * Tests how OcmsCredentialsFactory turns an OCMS client id into the client identity: from the
 * build's client file, from a Base64 YAML id with both long and short keys, with no client at all,
 * and with a loader that fails.
 */
package grpc.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import authn.workload.credentials.ocms.OcmsClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class OcmsCredentialsFactoryTest {

	@Test
	void readsTheIdentityFromTheOcmsClient() {
		// OCMS_CLIENT_FILE is set by the build to src/test/resources/ocms-client, which uses the short keys.
		ClientCredentials credentials = CredentialsFactory.create().getCredentials();
		assertEquals("t1/DE/42/w7", credentials.toString());
		assertNotNull(credentials.callCredentials());
	}

	@Test
	void longKeysWinOverShortOnes() {
		// Each field appears under a long and a short key; the expected t1/AT/bu/ws takes the long
		// ones, business_unit_id over buid and workstation_id over wid.
		String yaml = "tid: t1\niso_cc: AT\nbusiness_unit_id: bu\nbuid: b\nworkstation_id: ws\nwid: w\n";
		// The client id is the YAML encoded as URL-safe Base64 with padding.
		String clientId = Base64.getUrlEncoder().encodeToString(yaml.getBytes(StandardCharsets.UTF_8));
		assertEquals("t1/AT/bu/ws", new OcmsCredentialsFactory(() -> Optional.of(new OcmsClient(clientId))).getCredentials().toString());
	}

	@Test
	void noOcmsClientLeavesTheIdentityEmpty() {
		// With no client, the four identity fields stay null and print as null.
		assertEquals("null/null/null/null", new OcmsCredentialsFactory(Optional::empty).getCredentials().toString());
	}

	@Test
	void loadFailureComesOutUnchecked() {
		// The loader's IOException surfaces when getCredentials runs, wrapped as an
		// UncheckedIOException.
		OcmsCredentialsFactory factory = new OcmsCredentialsFactory(() -> {
			throw new IOException("unreadable");
		});
		assertThrows(UncheckedIOException.class, factory::getCredentials);
	}

}
