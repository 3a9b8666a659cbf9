package grpc.connector;

/**
 * Factory for providing {@link ClientCredentials}.
 * 
 */
public interface CredentialsFactory {

	/**
	 * Default factory that reads the client identity from OCMS.
	 */
	static CredentialsFactory create() {
		return new OcmsCredentialsFactory();
	}

	/**
	 * The default implementation reloads the OCMS data on every call.
	 */
	ClientCredentials getCredentials();

}
