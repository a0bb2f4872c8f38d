/*
 * STAND-IN for the payment SDK's client (not served on any public repository; see
 * stubs/payment-client/README.md). It keeps the member names ResultsActivity calls, whose real names
 * are not known: b(Context) makes a builder, e() is a no-argument option, f(listener) sets the state
 * listener, d() builds the client and a(request, listener) starts the payment. It takes no payment:
 * every payment answers "not paid" and the client then disconnects, unless a test has put the token
 * in paidTokens.
 */
package com.zarinpal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import client.ClientState;
import client.ClientStateListener;
import payment.PaymentRequest;
import purchase.PurchaseResult;
import task.CompletionListener;
import task.TaskResult;

public class a_2 {

	/** Tokens a test has declared paid. */
	public static final Set<String> paidTokens = ConcurrentHashMap.newKeySet();

	private ClientStateListener stateListener;

	public static Builder b(Context context) {
		return new Builder();
	}

	public static class Builder {
		private final a_2 client = new a_2();

		public Builder e() {
			return this;
		}

		public Builder f(ClientStateListener listener) {
			client.stateListener = listener;
			return this;
		}

		public a_2 d() {
			return client;
		}
	}

	public void a(final PaymentRequest request, final CompletionListener<PurchaseResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				stateListener.onClientSetupFinished(ClientState.CONNECTED);
				listener.onComplete(new TaskResult<>(paidTokens.contains(request.token), new PurchaseResult(request.token)));
				stateListener.onClientServiceDisconnected();
			}
		});
	}
}
