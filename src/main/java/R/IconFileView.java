/*
 * Supplies file-chooser icons: directories get the directory icon, even when it is null. Any other
 * file gets the icon of the first registered suffix its name ends with, or the look-and-feel
 * default.
 */
package R;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

class IconFileView extends FileView {
    Hashtable table=new Hashtable();
    Icon directoryIcon=null;
    public void add(String type,Icon icon){
	table.put(type,icon);	
    }
    public void remove(String type){
	table.remove(type);	
    }
    public void setDirectoryIcon(Icon icon){
	directoryIcon=icon;
    }
    public Icon getDirectoryIcon(){
	return directoryIcon;
    }

    public Icon getIcon(File f){
	if (f.isDirectory()) return directoryIcon;
	// Hashtable order is unspecified, so when suffixes overlap, such as ".gz" and ".tar.gz",
	// either may match.
	for (Enumeration e=table.keys();e.hasMoreElements();){
	    String ext=e.nextElement().toString();
	    if (f.getName().endsWith(ext)){
		Icon icon=(Icon) table.get(ext);
		return icon;
	    }  
	}
	return super.getIcon(f);
    }
}
