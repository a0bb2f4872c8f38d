package stub;

/** Stand-in service paths of one area; see StubServer. */
public class ReportsService {

	static void register() {
	}
}
