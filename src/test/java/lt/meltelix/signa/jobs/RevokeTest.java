/*
 * Drives SigningServiceClient directly against a stub service, with no program or UI, and checks
 * the client's completed flag and the lines the service prints. Each test assigns the service
 * field, and stopService stops that service after the test.
 */
package lt.meltelix.signa.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.briteria.SigningServiceClient;
import stub.SigningService;

/**
 * The revoke error paths: a refused revoke is sent again as a system error, a transaction the
 * service no longer knows counts as revoked.
 */
class RevokeTest {

	private SigningService service;

	@AfterEach
	void stopService() {
		service.stop();
	}

	@Test
	void refusedRevokeIsRetriedAsSystemError() throws Exception {
		// With --refuse-revoke the stub answers 500 to a DELETE without a reason, so revoke(null)
		// must throw IOException and leave completed false until revokeOnFailure succeeds.
		service = Services.start("--refuse-revoke");
		final SigningServiceClient client = new SigningServiceClient("r1", "Security", "1");
		assertThrows(IOException.class, () -> client.revoke(null));
		assertFalse(client.completed);
		client.revokeOnFailure();
		assertTrue(client.completed);
		assertNotNull(service.awaitLine("revoke r1: revoked, reason systemError", 5000));
	}

	@Test
	void unknownTransactionCountsAsRevoked() throws Exception {
		service = Services.start();
		final SigningServiceClient first = new SigningServiceClient("r2", "Security", "1");
		final SigningServiceClient second = new SigningServiceClient("r2", "Security", "1");
		// The first client revokes r2 in the service, so the second client's revoke gets the
		// stub's 404 "transaction revoked" answer, which must still count as completed.
		first.revoke(SigningServiceClient.ErrorKind.TIMEOUT);
		second.revoke(null);
		assertTrue(second.completed);
		second.revokeOnFailure();
		assertNotNull(service.awaitLine("revoke r2: transaction revoked", 5000));
		// revokeOnFailure on a completed client must send no systemError revoke.
		assertFalse(service.lines().stream().anyMatch(line -> line.contains("systemError")));
	}
}
