/*
 * Keeps the list of available language names and which one is selected, both as an index into that
 * list and as its name. The list starts as just the base language. setLanguages replaces it, and
 * setLanguage picks an entry by name, falling back to the first entry when the name is not found.
 */
package TAD;

//言語情報


public class  Languages{
    TRAD env;
    public String languageName = "English";
    public int languageNumber = 0;
    public int numberOfLanguages = 1;
    public String[] languages;
    public String  BaseLanguage = "English";
    
    public String[] languageNames = new String[]{"", "English", "Japanese"};
    
    Languages(TRAD env){
	this.env = env;
	if(languages == null){
	    languages = new String[1];
	    languages[0] = BaseLanguage;
	}
	
    }


    public int getLanguageNumber(){

	// An index left past the end by a shorter list from setLanguages is reset here to the first
	// entry, together with its name.
	if(languageNumber < languages.length){
	    return languageNumber;
	}else{
	    languageNumber = 0;
	    languageName = languages[0];
	    return 0;
	}
    }
	
    public String getLanguageName(){
	return languageName;
    }


    public String getLanguageName(int languageNumber){
	if(languageNumber >= languages.length){
	    return null;
	}
	return languages[languageNumber];
    }


    public void resetLanguage(){
	languages = new String[1];
	languages[0] = BaseLanguage;
	languageName = BaseLanguage;
	languageNumber = 0;
    }

    public void setLanguage(String language){
	if(languages == null){
	    resetLanguage();
	}else{
	    languageName = languages[0];
	    languageNumber = 0;
	}
	for(int i = 0; i < languages.length; i++){
	    if(languages[i].equals(language)){
		languageName = language;
		languageNumber = i;
		break;
	    }
	}
    }

    public void setLanguages(String[] ls){
	languages = ls;
    }
    public String[] getLanguages(){
	return languages;
    }
    
}
