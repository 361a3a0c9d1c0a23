/*
 * Finds the spans of a text that match a literal or regular-expression query, and highlights them
 * in a JTextWrapPane through select and select0. setSearch, or the searchAll overloads, store the
 * text and the panel, and search builds a Matcher m over that text. The next and previous methods
 * then share m. results stores found spans in order, and index marks the one shown, so searchNext
 * appends past the end and searchPrevious walks back through stored spans. reset drops the
 * matcher, spans and panel, and clears the panel's highlighting first.
 */
package R;

import TAD.JTextWrapPane;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SearchEngine {

	private JTextWrapPane editorPanel = null;
	private Matcher m = null;
	private String text2Search = null;
	/**
	 * End offset of the latest match, from which searchNext resumes; -1 when no search is active.
	 */
	private int endSearch = -1;
	private List<SearchResult> results = new ArrayList<SearchResult>();
	/**
	 * Position in results of the span that searchNext and searchPrevious last selected.
	 */
	private int index = 0;
	private String searchString = "";

	public void reset() {

		m = null;
		endSearch = -1;
		text2Search = null;
		if (editorPanel != null) {
			editorPanel.clearAllCharacterAttributes();
			editorPanel.requestFocus();
		}

		editorPanel = null;
		index = 0;

		results.clear();

	}

	/**
	 * Call before search, because createMatcher scans text2Search and the match is selected on
	 * editorPanel.
	 */
	public void setSearch(String text2Search, JTextWrapPane editorPanel) {

		this.text2Search = text2Search;
		this.editorPanel = editorPanel;

	}

	public void search(String searchString, boolean regex, boolean matchCase) {

		this.searchString = searchString;

		search(searchString, regex, matchCase, 0);

	}

	/**
	 * Searches from caretBegin, wrapping to offset 0 when nothing follows; e.g. "ab" in "ab ab"
	 * with caret 4 finds nothing after 4, so span 0–2 is selected and appended to results.
	 */
	public void search(String searchString, boolean regex, boolean matchCase, int caretBegin) {

		this.searchString = searchString;

		Pattern pattern = getPattern(searchString, regex, matchCase);

		m = createMatcher(pattern);
		
		// m is null when the query is not a valid pattern, so the search does nothing.
		if (m ==null) return; 
		int begin = 0;

		if (m.find(caretBegin)) {

			begin = m.start();
			endSearch = m.end();

			results.add(new SearchResult(begin, endSearch));

			editorPanel.select(begin, endSearch);

		}
		else {
			if (m.find(0)) {

				begin = m.start();
				endSearch = m.end();

				results.add(new SearchResult(begin, endSearch));

				editorPanel.select(begin, endSearch);
			}
			else
				reset();

		}

	}

	/**
	 * Rescans from 0 and remembers the last match that ends before caretBegin. E.g. "x" in "x x x"
	 * with caret 4: spans 0–1 and 2–3 end before 4, so 4–5 stops the loop and 2–3 is selected.
	 */
	public void searchPrevious0(int caretBegin) {

		if (m == null) return;

		int begin = 0;
		int end = 0;

		int is = 0;

		while (m.find(is)) {

			if (m.end() < caretBegin) {
				begin = m.start();
				end = m.end();
				is = end;
			}
			else {

				// Nothing remembered yet, so the first match at or past the caret is selected
				// instead.
				if (begin == 0 & end == 0) {

					editorPanel.select(m.start(), m.end());
				}
				else {
					editorPanel.select(begin, end);
				}
				return;
			}
		}
		// Every match ended before the caret, so the last one is selected.
		if (end > 0) editorPanel.select(begin, end);
	}

	public void searchPrevious() {

		int begin = 0;
		int end = 0;

		// Replays stored spans only; at index 0 nothing happens.
		if (m != null && index > 0) {
			index--;
			SearchResult sr = results.get(index);

			begin = sr.start;
			end = sr.end;
			editorPanel.select(begin, end);

		}

	}

	/**
	 * Like search, but it reuses the current matcher and records nothing in results.
	 */
	public void searchNext0(int caretBegin) {
		if (m == null) return;
		if (m.find(caretBegin)) {
			editorPanel.select(m.start(), m.end());
		}
		else if (m.find(0)) editorPanel.select(m.start(), m.end());
	}

	public void searchNext() {

		int begin = 0;
		int end = 0;

		if (m == null) return;

		// At the last stored span, a new match after endSearch is found and appended. Otherwise
		// the next stored span is replayed.
		if (!results.isEmpty() && index >= results.size() - 1) {

			if (m.find(endSearch)) {

				begin = m.start();
				endSearch = m.end();

				results.add(new SearchResult(begin, endSearch));

				index++;
				editorPanel.select(begin, endSearch);

			}
			else {

				// Wraps to the start; the span is appended even if it is already stored.
				if (m.find(0)) {

					begin = m.start();
					endSearch = m.end();

					results.add(new SearchResult(begin, endSearch));

					index++;
					editorPanel.select(begin, endSearch);
				}

			}

		}
		else {

			if (results.isEmpty()) return;

			index++;

			SearchResult sr = results.get(index);

			begin = sr.start;
			end = sr.end;

			editorPanel.select(begin, end);

		}

	}

	public List<SearchResult> searchAll(String searchString, boolean regex, boolean matchCase) {

		// The fields are read as arguments before reset inside clears them. On a bad pattern, null
		// keeps the now-empty list.
		List<SearchResult> s = searchAll(text2Search, editorPanel, searchString, regex, matchCase, true);

		if (s != null) results = s;

		return results;

	}

	public List<SearchResult> searchAll(String text2Search, JTextWrapPane panel, String searchString, boolean regex, boolean matchCase) {

		return searchAll(text2Search, panel, searchString, regex, matchCase, false);

	}

	public List<SearchResult> searchAll(String text2Search, JTextWrapPane panel, String searchString, boolean regex, boolean matchCase, boolean show) {

		reset();

		this.text2Search = text2Search;

		this.editorPanel = panel;

		this.searchString = searchString;

		Pattern p = getPattern(searchString, regex, matchCase);

		endSearch = 0;

		m = createMatcher(p);
		if (m ==null) return null;

		while (m.find(endSearch)) {

			int begin = m.start();
			endSearch = m.end();

			if (show) editorPanel.select0(begin, endSearch);
			results.add(new SearchResult(begin, endSearch));
			// An empty match would be found again at the same offset, so the scan steps one past
			// it. E.g. "x*" on "ab" gives empty spans at 0, 1 and 2, then stops at length 2.
			if (endSearch == begin) {
				if (endSearch >= text2Search.length()) break;
				endSearch++;
			}

		}

		return results;

	}

	
	
    /**
     * Matched as a case-sensitive alternation; the last branch is two literal dots and then any
     * one character.
     */
    String reservedWord="function|break|if|else|next|for|while|repeat|in|NULL|TRUE|FALSE|NA|NaN|NA_integer|NA_real|NA_complex|NA_character|Inf|\\.\\..";

	public List<SearchResult> searchReserved(JTextWrapPane editorPanel, String searchString) {

		// The searchString argument is the text scanned, and reservedWord is the pattern.
		return searchAll(searchString,editorPanel, reservedWord, true, true);
		
	}

	public String getSearchString() {

		return searchString;
	}

	private Pattern createPattern(String regex, boolean matchCase) throws PatternSyntaxException {

		Pattern p;
		if (!matchCase)
		 p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		else
			p = Pattern.compile(regex);
		return p;
	}

	private Pattern getPattern(String searchString, boolean regex, boolean matchCase) {

		Pattern p = null;

		if (regex) {

			try {
				p = createPattern(searchString, matchCase);
			}
			catch (PatternSyntaxException e) {
			}
		}
		else {

			// Backslash-escapes each listed metacharacter so the query matches literally, e.g.
			// "a.b" becomes "a\.b".
			StringBuilder reg = new StringBuilder();

			// protect metacharacters
			for (int i = 0; i < searchString.length(); i++) {

				if (searchString.charAt(i) == '?') {
					reg.append("\\?");
				}
				else if (searchString.charAt(i) == '^') {

					reg.append("\\^");
				}
				else if (searchString.charAt(i) == '|') {
					reg.append("\\|");
				}
				else if (searchString.charAt(i) == '.') {
					reg.append("\\.");
				}
				else if (searchString.charAt(i) == '$') {
					reg.append("\\$");
				}
				else if (searchString.charAt(i) == '+') {
					reg.append("\\+");
				}
				else if (searchString.charAt(i) == '*') {
					reg.append("\\*");
				}
				else if (searchString.charAt(i) == '(') {
					reg.append("\\(");
				}
				else if (searchString.charAt(i) == ')') {
					reg.append("\\)");
				}
				else if (searchString.charAt(i) == '{') {
					reg.append("\\{");
				}
				else if (searchString.charAt(i) == '}') {
					reg.append("\\}");
				}
				else if (searchString.charAt(i) == '[') {
					reg.append("\\[");
				}
				else if (searchString.charAt(i) == ']') {
					reg.append("\\]");
				}
				else if (searchString.charAt(i) == '\\') {
					reg.append("\\\\");
				}
				else {
					reg.append(searchString.charAt(i));
				}
			}

			String rr = reg.toString();

			Matcher m = null;

			try {
				p = createPattern(rr, matchCase);
				
			}
			catch (PatternSyntaxException e) {
			}
		}

		// Null when compilation failed.
		return p;
	}

	private Matcher createMatcher(Pattern p) {
		if (p == null) return null;
		// Also stored in the field m, which later searches reuse.
		m = p.matcher(text2Search);
		return m;
	}

	public String getTextToSearch() {

		return text2Search;
	}

}
