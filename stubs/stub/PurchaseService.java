package stub;

/** Stand-in service paths of one area; see StubServer. */
public class PurchaseService {

	static void register() {
	}
}
