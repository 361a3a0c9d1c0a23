/*
 * A file chooser view that gives every directory one shared icon and gives other files an icon
 * chosen by the ending of their name, as registered through add and remove.
 */
package TAD;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

//--------------------------------------------------------------------
/**
 * for setting icon images
 */
class IconFileView extends FileView {

    Hashtable tbl = new Hashtable();
    Icon directoryIcon = null;

    public void add(String colName,Icon icon) {
        tbl.put(colName,icon);
    }
    public void remove(String colName) {
        tbl.remove(colName);
    }

    public void setDirectoryIcon(Icon icon) {
        directoryIcon = icon;
    }

    public Icon getDirectoryIcon() {
        return directoryIcon;
    }

    /**
     * Returns the icon of the first registered ending that matches the name. Hashtable key order
     * is unspecified, so when ".gz" and ".tar.gz" are both registered, either one may win.
     * Unmatched files fall back to FileView's own result.
     */
    public Icon getIcon(File f) {
        if (f.isDirectory()) {
            return directoryIcon;
        } else {
            Enumeration enm = tbl.keys();
            while (enm.hasMoreElements()) {
                String str = enm.nextElement().toString();
                if (f.getName().endsWith(str)) {
                    return (Icon) tbl.get(str);
                }
            }
            return super.getIcon(f);
        }
    }
}
