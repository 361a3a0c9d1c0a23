package R;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class TextUtilities
{
  /**
   * Finds the bracket matching the one at the specified offset. If the
   * character at the specified offset is not a bracket, returns -1. If no
   * matching bracket is found, returns -2.
   * @param doc The document
   * @param offset The offset
   * @throws BadLocationException If an out of bounds access is attempted
   * to the document text
   */
  public static int findMatchingBracket(Document doc, int offset) throws BadLocationException
  {
    char openBracket, closeBracket;
    boolean backward;

    if(doc.getLength() == 0) return -1;

    char bracket = doc.getText(offset,1).charAt(0);

    switch (bracket)
    {
      case '{': openBracket = '{'; closeBracket = '}'; backward = false; break;
      case '}': openBracket = '{'; closeBracket = '}'; backward = true; break;
      case '[': openBracket = '['; closeBracket = ']'; backward = false; break;
      case ']': openBracket = '['; closeBracket = ']'; backward = true; break;
      case '(': openBracket = '('; closeBracket = ')'; backward = false; break;
      case ')': openBracket = '('; closeBracket = ')'; backward = true; break;
      default: return -1;
    }

    if(backward)
    {
      int balance = 1;
      String text = doc.getText(0,offset);
      for(int i = offset - 1; i >= 0; i--)
      {
        char c = text.charAt(i);
        if(c == bracket) balance++;
        else if (c == openBracket)
        {
          --balance;
          if (balance == 0)
          {
            return i;
          }
        }
      }
    }
    else
    {
      int balance = 1;
      int end = doc.getLength() - offset - 1;
      String text = doc.getText(offset + 1,end);
      for(int i = 0; i < end; i++)
      {
        char c = text.charAt(i);
        if (c == bracket)
          balance++;
        else if (c == closeBracket)
        {
          --balance;
          if(balance == 0)
          {
            return i + offset + 1;
          }
        }
      }
    }
    // -2 indicates no matching bracket
    return -2;
  }

  /**
  * Returns the start offset of the word ending at the specified position.
  * @param text The line text
  * @param pos The position relative to the start of the line
  * @param extraWordChars Extra non-alphanumeric word characters
  */
  public static int findWordStart(String text, int pos,
    String extraWordChars)
  {
    char ch = text.charAt(pos - 1);

    if(extraWordChars == null)
      extraWordChars = "";

    boolean selectNoLetter = (!Character
      .isLetterOrDigit(ch)
      && extraWordChars.indexOf(ch) == -1);

    int wordStart = 0;

    for(int i = pos - 1; i >= 0; i--)
    {
      ch = text.charAt(i);
      if(selectNoLetter ^ (!Character
        .isLetterOrDigit(ch) &&
        extraWordChars.indexOf(ch) == -1))
      {
        wordStart = i + 1;
        break;
      }
    }

    return wordStart;
  }

  /**
  * Returns the end offset of the word at the specified position.
  * @param text The text
  * @param pos The position relative to the start of the line
  * @param noWordSep Characters that are non alpha-numeric but
    should be considered as word characters
  */
  public static int findWordEnd(String text,int pos,String noWordSep)
  {
    char ch = text.charAt(pos);

    if(noWordSep == null) noWordSep = "";
    boolean selectNoLetter = (!Character.isLetterOrDigit(ch)
      && noWordSep.indexOf(ch) == -1);

    int wordEnd = text.length();

    for(int i =  pos; i < text.length(); i++)
    {
      ch = text.charAt(i);
      if(selectNoLetter ^ (!Character.isLetterOrDigit(ch)
        && noWordSep.indexOf(ch) == -1))
      {
        wordEnd = i;
        break;
      }
    }

    return wordEnd;
  }
}
