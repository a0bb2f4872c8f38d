package payment;

/** Payment-client stand-in (see stubs/payment-client/README.md): the payment to start. */
public class PaymentRequest {
	public String        token;
	public PaymentMethod method;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final PaymentRequest request = new PaymentRequest();

		public Builder setToken(String token) {
			request.token = token;
			return this;
		}

		public Builder setPaymentMethod(PaymentMethod method) {
			request.method = method;
			return this;
		}

		public PaymentRequest build() {
			return request;
		}
	}
}
