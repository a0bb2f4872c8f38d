package client;

/** Payment-client stand-in (see stubs/payment-client/README.md). */
public enum ClientState {
	CONNECTED
}
