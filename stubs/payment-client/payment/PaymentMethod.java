package payment;

/** Payment-client stand-in (see stubs/payment-client/README.md). */
public enum PaymentMethod {
	SHETAB
}
