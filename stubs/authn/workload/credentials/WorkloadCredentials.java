package authn.workload.credentials;

import com.google.auth.Credentials;

/**
 * Stand-in for the OCMS workload-credentials library, which no registry serves: the credentials
 * type that {@code MoreCallCredentials.from} is given.
 */
public abstract class WorkloadCredentials extends Credentials {
}
