package TAD;
// SKELETON: to be written
public class TextFile {
	public String[] LineNumString;
	public String[][] read(String file, String enc, String delimiter){return null;}
	public String[][] read(String file, String enc, int maxline){return null;}
}
