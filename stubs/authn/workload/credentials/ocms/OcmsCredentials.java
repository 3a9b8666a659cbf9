package authn.workload.credentials.ocms;

import authn.workload.credentials.WorkloadCredentials;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OCMS workload-credentials library, which no registry serves. The sign-in service
 * is not rebuilt: these credentials sign nothing, with no token and empty request metadata.
 */
public final class OcmsCredentials {

	private OcmsCredentials() {
	}

	/**
	 * Returns credentials that add no metadata to a call.
	 */
	public static WorkloadCredentials create() {
		return new WorkloadCredentials() {

			@Override
			public String getAuthenticationType() {
				return "OCMS";
			}

			@Override
			public Map<String, List<String>> getRequestMetadata(URI uri) {
				return Collections.emptyMap();
			}

			@Override
			public boolean hasRequestMetadata() {
				return false;
			}

			@Override
			public boolean hasRequestMetadataOnly() {
				return true;
			}

			@Override
			public void refresh() {
			}
		};
	}

}
