package stub;

/** Stand-in service paths of one area; see StubServer. */
public class CatalogueService {

	static void register() {
	}
}
