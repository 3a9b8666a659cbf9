package grpc.connector;

import io.grpc.CallCredentials;

/**
 * Represents different client credentials.
 * 
 * @param callCredentials
 *            compatible credentials for gRPC client operations
 * @param tenantId
 *            the tenant-id
 * @param countryCode
 *            used country code
 * @param businessUnitId
 *            the buid
 * @param workstationId
 *            used workstation-id
 */
public record ClientCredentials(CallCredentials callCredentials, String tenantId, String countryCode, String businessUnitId,
		String workstationId) {

	/**
	 * Identifies the client as tenant/country/business unit/workstation, e.g. "t1/DE/42/w7".
	 * callCredentials is left out, and null parts print as "null".
	 */
	@Override
	public String toString() {
		return String.join("/", tenantId(), countryCode(), businessUnitId(), workstationId());
	}

}
