package client;

/** Payment-client stand-in (see stubs/payment-client/README.md). */
public interface ClientStateListener {
	void onClientSetupFinished(ClientState state);

	void onClientServiceDisconnected();
}
