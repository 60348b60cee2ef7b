/*
 * Holds one installed app's display name, package name and icon for the list adapters, which read
 * them through the getters; the checked flag is only stored by the constructor.
 */
package prinodor.weathernightdockpro;

import android.graphics.drawable.Drawable;

public class AppInfo {  
      
    private String name;  
    /**
     * Compared with the saved "callapp" or "smsapp" preference to mark the chosen row.
     */
    private String packageName;  
    private Drawable icon;
    private Boolean checked;

    public AppInfo(String name,String packageName,Drawable icon,Boolean checked) {  
        this.name = name;  
        this.packageName = packageName;  
        this.icon = icon;
        this.checked = checked;
    }  
      
    public String getName() {  
        return name;  
    }  
      
    public String getPackageName() {  
        return packageName;  
    } 
      
    public Drawable getIcon() {  
        return icon;  
    } 
    
}
