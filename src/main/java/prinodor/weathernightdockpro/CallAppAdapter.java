/*
 * Shows the given installed apps as radio-button rows so the user can pick one app as the stored
 * "callapp" choice in default shared preferences. getView reads that value to check the matching
 * row and color its title green. A click writes the tapped app's package name there and asks the
 * list to redraw, so every row checks itself again against the new value. Rows come from the
 * supplied list rather than ArrayAdapter's own storage, so the count, item and id methods are
 * overridden to read it.
 */
package prinodor.weathernightdockpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

public class CallAppAdapter extends ArrayAdapter {  
	  
    private Context context;  
    private List<AppInfo> apps;
    /**
     * Index of the last tapped row, starting at 0; getView uses it only before the stored
     * preference sets the checked state.
     */
    int selectedIndex=0; 
    SharedPreferences prefs; 
    public CallAppAdapter(Context context, List<AppInfo> apps) {  
        super(context, R.layout.my_listview);  
        this.apps = apps;  
        this.context = context;  
    }  
  
    /**
     * True only when packageName equals the value saved under "callapp".
     */
    private Boolean isCallApp(String packageName) {
    	prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    return prefs.getString("callapp", "").equals(packageName);
    }
  
    public String getPackageName(int position) {  
        return apps.get(position).getPackageName();  
    }  
  
    @Override  
    public int getCount() {  
        return apps.size();  
    }  
  
    @Override  
    public Object getItem(int position) {  
        // Returns the package name string, not the AppInfo, so getItem callers get the package
        // directly.
        return getPackageName(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        return position;  
    }  

	@Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        // Each call inflates a fresh row; passing false uses parent only for layout parameters
        // without attaching the row.
        View vu = vi.inflate(R.layout.my_listview, parent, false);
        TextView title = (TextView) vu.findViewById(R.id.title);  
        TextView pack = (TextView) vu.findViewById(R.id.pack);
        ImageView iv = (ImageView) vu.findViewById(R.id.imageList);
        RadioButton cb = (RadioButton)vu.findViewById(R.id.checkBox);
        final AppInfo appInfo = apps.get(position);
        
        prefs= PreferenceManager.getDefaultSharedPreferences(context);	
	    cb.setChecked(position == selectedIndex);
	    cb.setTag(position);
	    // Saves this row's package under "callapp" with a synchronous commit, then redraws all
	    // rows so the old choice loses its check and green title and the new one gains them.
	    cb.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            selectedIndex = (Integer) v.getTag();
	            prefs.edit().putString("callapp", appInfo.getPackageName()).commit();
	            notifyDataSetChanged();
	            
	        }
	    });
        
        title.setText(appInfo.getName());
        pack.setText(appInfo.getPackageName());
        iv.setImageDrawable(appInfo.getIcon()); 
        // The stored preference decides the final checked state: after tapping row 2, its package
        // is saved and every other row compares unequal and shows unchecked.
        cb.setChecked(isCallApp(appInfo.getPackageName()));
        // Green marks the chosen app; other rows keep the layout's default color because each row
        // is newly inflated.
        if(isCallApp(appInfo.getPackageName())) {
        	title.setTextColor(Color.parseColor("#00FF00"));
        
        }
        return vu;  
    }  
  
}
