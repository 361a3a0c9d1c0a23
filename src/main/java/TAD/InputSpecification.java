package TAD;
// SKELETON: to be written
import java.util.*;
public class InputSpecification {
	boolean confirm, transpose, Combine, neglectBlankLines, neglectDuplication;
	int[] skips, lines; LineType lineType; String clabel, hd, NumBlank; int numBlocks; boolean[] tLabel, tNeglect;
	MyJDialog sFrame; LinkedHashMap<Integer,ArrayList<Integer>> duplicatedLines;
	void SetParam(){} void ShowInput(int caret){} boolean[] getDuplicated(){return null;}
}
