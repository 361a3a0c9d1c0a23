/*
 * Holds one start and end position pair, both set together.
 */
package R;

public class SearchResult {
	int start = 0;
	int end = 0;

	public SearchResult(int start, int end) {

		this.start = start;
		this.end = end;
	}

}
