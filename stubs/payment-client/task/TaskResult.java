package task;

/** Payment-client stand-in (see stubs/payment-client/README.md). */
public class TaskResult<T> {
	private final boolean success;
	public final T        value;

	public TaskResult(boolean success, T value) {
		this.success = success;
		this.value = value;
	}

	public boolean isSuccess() {
		return success;
	}
}
