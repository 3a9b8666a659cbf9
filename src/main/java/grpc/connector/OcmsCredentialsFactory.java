/*
 * Builds ClientCredentials from workload call credentials plus identity fields read from the OCMS
 * client id, which is Base64url-decoded and parsed as YAML into a string map. The supplier can be
 * replaced through the package-private constructor. When no client is loaded, the map is empty, so
 * all four identity fields come out null.
 */
package grpc.connector;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.ocms.OcmsClient;
import authn.workload.credentials.ocms.OcmsCredentials;

import io.grpc.auth.MoreCallCredentials;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * An implementation of {@link CredentialsFactory} using OCMS credentials.
 * 
 */
public class OcmsCredentialsFactory implements CredentialsFactory {

	private OcmsSupplier ocmsSupplier = OcmsClient::load;

	OcmsCredentialsFactory() {
	}

	OcmsCredentialsFactory(OcmsSupplier ocmsSupplier) {
		this.ocmsSupplier = ocmsSupplier;
	}

	private Map<String, String> getOcmsInfo() {
		OcmsClient ocmsClient;
		try {
			// An IOException from loading is rethrown unchecked, and an empty Optional becomes
			// null.
			ocmsClient = ocmsSupplier.load().orElse(null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// ocmsClient might be null
		if (ocmsClient != null) {
			// SafeConstructor limits the parsed YAML to standard types.
			Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
			Map<String, Object> mapping = yaml.load(new String(Base64.getUrlDecoder().decode(ocmsClient.getClientId()), StandardCharsets.UTF_8));
			// Unquoted numbers and booleans load as such, so each value is turned into its text; null stays null.
			Map<String, String> ocmsInfo = new HashMap<>();
			mapping.forEach((key, value) -> ocmsInfo.put(key, Objects.toString(value, null)));
			return ocmsInfo;
		}
		return Collections.emptyMap();
	}

	@Override
	public ClientCredentials getCredentials() {
		WorkloadCredentials credentials = OcmsCredentials.create();
		Map<String, String> ocmsInfo = getOcmsInfo();
		// The keys business_unit_id and workstation_id take precedence, and buid and wid are used
		// only when the longer key is absent; a key that is present with a null value stays null.
		return new ClientCredentials(MoreCallCredentials.from(credentials), ocmsInfo.get("tid"), ocmsInfo.get("iso_cc"),
				ocmsInfo.getOrDefault("business_unit_id", ocmsInfo.get("buid")), ocmsInfo.getOrDefault("workstation_id", ocmsInfo.get("wid")));
	}

	@FunctionalInterface
	interface OcmsSupplier {
		Optional<OcmsClient> load() throws IOException;
	}

}
