package purchase;

/** Payment-client stand-in (see stubs/payment-client/README.md): the token that was paid. */
public class PurchaseResult {
	public final String token;

	public PurchaseResult(String token) {
		this.token = token;
	}
}
