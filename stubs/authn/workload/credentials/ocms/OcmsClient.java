package authn.workload.credentials.ocms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Stand-in for the OCMS workload-credentials library, which no registry serves. The client id is
 * read from the file named by the environment variable <code>OCMS_CLIENT_FILE</code>.
 */
public class OcmsClient {

	private final String clientId;

	public OcmsClient(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Returns no client while <code>OCMS_CLIENT_FILE</code> is unset, else one holding the file's
	 * trimmed content.
	 * 
	 * @throws IOException
	 *             when the file is missing or unreadable
	 */
	public static Optional<OcmsClient> load() throws IOException {
		String file = System.getenv("OCMS_CLIENT_FILE");
		if (file == null) {
			return Optional.empty();
		}
		return Optional.of(new OcmsClient(Files.readString(Path.of(file)).trim()));
	}

	public String getClientId() {
		return clientId;
	}

}
