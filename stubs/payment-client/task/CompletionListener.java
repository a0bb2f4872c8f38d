package task;

/** Payment-client stand-in (see stubs/payment-client/README.md). */
public interface CompletionListener<T> {
	void onComplete(TaskResult<T> result);
}
