/*
 * Shows the device's image folders (MediaStore buckets) with their image counts, and saves the one
 * the user picks as the slideshow source. onCreate queries all images sorted by bucket name and
 * collects up to 100 distinct buckets into a fixed table. It runs a second query per bucket to
 * count its images, then hands the table to a two-line list. A tap stores "slideshowid" and
 * "slideshowdir" and closes the screen. Any exception during setup clears those settings, turns
 * "ownslideshow" off and closes.
 */
package prinodor.weathernightdockpro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlideshowActivity extends Activity {
	/**
	 * Walks the table until it reaches a row with an empty name or 100 rows, and skips rows whose
	 * id is "-1". Example: row {"Camera","123","42"} becomes folder "Camera" and count "(42"
	 * followed by the images_count text.
	 */
	private List<Map<String, ?>> buildFolderEntries(String[][] folders) {
		List<Map<String,?>> entries = new ArrayList<Map<String,?>>();
		Map<String,String> entry;
		int ii = 0;
		while( (ii < 100) && (folders[ii][0].length() > 0) )
		{
			if( !folders[ii][1].equals("-1") ) {
				entry = new HashMap<>();
				entry.put("folder",folders[ii][0]);
				entry.put("count","("+folders[ii][2] + getString(R.string.images_count));
				entries.add(entry);
			}
			ii++;
		}
		return entries;
	}

	/**
	 * Closes the screen without saving a choice.
	 */
	public void onClick2(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// show over the lock screen, dismiss the keyguard and keep the screen on
		try { getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); } catch (Throwable t) {}
		// Passing the same bits as both value and mask sets those two flags and leaves all others
		// unchanged.
		try { getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Throwable t) {}

		setContentView(R.layout.activity_slideshow);

		try {
			final String[][] folders = new String[100][3];	// columns: folder name, its id, image count
			folders[0][0] = "not found";
			folders[0][1] = "no images folders";
			// Number of filled rows, which is also the next free index in folders.
			int m = 0;
			// All 100 slots are reset to name "" and id "-1", including row 0 set just above. An
			// empty name marks the end of the list for buildFolderEntries.
			for (int ic = 0; ic < 100; ic++) {
				folders[ic][0] = "";
				folders[ic][1] = "-1";
			}

			String[] projection = {MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
			Uri images = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			// Sorting by display name keeps one bucket's rows mostly together. A bucket whose rows
			// are split is still caught by the scan below. If query returns null, the call on the
			// next line throws and the outer catch resets the settings.
			Cursor cursor_ = getApplicationContext().getContentResolver().query(images,
					projection, // Which columns to return
					null,       // Which rows to return (all rows)
					null,       // Selection arguments (none)
					android.provider.MediaStore.Images.Media.BUCKET_DISPLAY_NAME);        // Ordering
			// An empty result leaves every row empty, so the list shows nothing.
			if( cursor_.moveToFirst() ) {

				int dnameid = cursor_.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int didid = cursor_.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				String folderName, selection, idstr, oldidstr = "0";
				// The loop also stops once 100 folders are filled, which keeps m inside the array.
				do {

					folderName = cursor_.getString(dnameid);
					idstr = cursor_.getString(didid);

					// A row from the bucket just added is skipped without scanning the table.
					if( !oldidstr.equals(idstr) ) {
						boolean yes = false;
						// Linear scan over the filled rows to catch a bucket seen earlier.
						for( int ff=0; ff<m; ff++ ) if( folders[ff][1].equals(idstr) ) yes = true;

						if( !yes ) {
							Uri images2 = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							selection = MediaStore.Images.Media.BUCKET_ID + "=?";
							String[] projection2 = {MediaStore.Images.Media._ID,
									MediaStore.Images.Media.BUCKET_ID};
							Cursor cursor2 = getApplicationContext().getContentResolver().query(images2,
									projection2, // Which columns to return
									selection,       // Which rows to return
									new String[]{idstr},       // Selection arguments
									null);        // Ordering
							// The count is the number of images whose BUCKET_ID equals this
							// bucket's id.
							folders[m][2] = cursor2.getCount() + "";
							// The media store may give a bucket no name; its id is shown instead.
							folders[m][0] = folderName == null ? idstr : folderName;
							folders[m][1] = idstr;
							m++;
							cursor2.close();
							oldidstr = idstr;
						}
					}

				} while (cursor_.moveToNext() && (m < 100));
			}
			// Closed after the loop, including when no rows were found.
			cursor_.close();

			// UI init
			SimpleAdapter adapter = new SimpleAdapter(this, buildFolderEntries(folders),
					android.R.layout.simple_list_item_2, new String[]{"folder", "count"}, new int[]{android.R.id.text1, android.R.id.text2} );
			ListView folderListView = (ListView) findViewById(R.id.listView);
			folderListView.setAdapter(adapter);
			folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Filled rows are contiguous from index 0, so the list position indexes folders
					// directly.
					if( folders[position][1].equals("-1")) return;
					if( folders[position][1] == null ) return;
					try {
						// A failed save shows a toast, but the screen still closes.
						final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor prefsedit = prefs.edit();
						prefsedit.putString("slideshowid", folders[position][1]);
						prefsedit.putString("slideshowdir", folders[position][0]);
						prefsedit.commit();
					} catch (Throwable t) {
						Toast.makeText( getApplicationContext(),"No access to directory",Toast.LENGTH_SHORT ).show();
					}
					finish();
				}
			});

		} catch (Throwable t) {
			// Any failure while building the list clears the chosen folder and turns the
			// own-slideshow option off before closing.
			Toast.makeText( getApplicationContext(),R.string.nofolder,Toast.LENGTH_SHORT ).show();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor prefsedit = prefs.edit();
			prefsedit.putString("slideshowid", "");
			prefsedit.putString("slideshowdir", "");
			prefsedit.putBoolean("ownslideshow",false);
			prefsedit.commit();
			finish();
		}
	}

}
