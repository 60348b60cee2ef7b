/*
 * Lets the user choose a city, either by typing a name or by locating the device, and saves the
 * choice in default shared preferences under "city" (the label) and "citymap" ("longitude
 * latitude"). onClick1 geocodes the typed text with the platform Geocoder, or with an HTTPS
 * geocoding request run in GeocodeTask, and fills the shared cityResults table that
 * buildCityEntries turns into list rows. onClick3 starts startLocationSearch, whose timers read
 * lastLocation as filled by locationListener, reverse-geocode it and show one row. Tapping a row
 * stores the choice and finishes the activity. onCreate shows the current choice and sizes a view
 * to half the screen height.
 */
package prinodor.weathernightdockpro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class Geo_Activity extends Activity {
	/**
	 * Assigned by checkGpsProvider and checkNetworkProvider. startLocationSearch calls one of them
	 * before any use, and locationListener and the timers read this field later.
	 */
	LocationManager locationManager;
	/**
	 * "999" means no coordinates are known; buildCityList adds no row while the latitude it gets
	 * is "999". onClick1 and the location timer overwrite both fields.
	 */
	String latitude = "999";
	String longitude = "999";
	/**
	 * Ten rows of {label, longitude, latitude, "longitude latitude"}. A longitude of "-1" marks an
	 * empty row that buildCityEntries skips. In row 0, "0" marks the "not found" placeholder that
	 * onClick1 writes first.
	 */
	final String [][] cityResults = new String [10][4];
	
	/**
	 * Written by locationListener and the 5 s timers, and read by the 10 s timer in
	 * startLocationSearch; onClick3 resets it to null so an earlier fix is not reused.
	 */
	Location lastLocation = null;
	boolean gpsEnabled = false;
	boolean networkEnabled = false;

    /**
     * Joins the lines with '\n', so a non-empty result always ends with a newline. A read error
     * keeps the text read so far, and the stream is closed in every case.
     */
    private String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null)
                sb.append(line).append('\n');
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns zero or one row for a SimpleAdapter with keys "city" and "coordinates". Coordinates
     * are written as "(lon lat)": lat "48.1", lon "11.5" gives "(11.5 48.1)".
     */
    private List<Map<String, ?>> buildCityList(String lat, String lon, String cityName){
    	List<Map<String, ?>> result = new ArrayList<Map<String, ?>>();

        // A latitude of "999" yields an empty list. Callers also pass status texts here as lat,
        // which then show in the coordinates line.
        if (!lat.equals("999")) {
            Map<String, String> tmpcity = new HashMap<String, String>();
            tmpcity.put("city", cityName);
            tmpcity.put("coordinates", "(" + lon + " " + lat + ")");
            result.add(tmpcity);
        }
        
 	return result;
 }

	@TargetApi(Build.VERSION_CODES.M)
	private void requestLocationPermissions() {
		// Asks for both location permissions at once with request code 101. Callers return right
		// after this, so the search does not resume by itself.
		requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 101);
	}

    /**
     * Only newlines and spaces in the address are escaped; both become %20, so "New York" is sent
     * as "New%20York". Other characters go into the query as they are.
     */
    public InputStream openGeocodeStream(String googleMapUrl, String lang, String address) throws IOException {
        String urlString = googleMapUrl + "?"
                + "cnt=9&address=" + address.replace("\n", " ").replace(" ", "%20") + "&language=" + lang
                + "&key=YOUR_API_KEY";
        URL url = new URL(urlString);
			HttpsURLConnection httpConnection = (HttpsURLConnection) url
					.openConnection();

			httpConnection.setRequestProperty("Connection",
					"Keep-Alive");
			httpConnection.setRequestProperty("Cache-Control", "max-age=0");

			httpConnection
					.setRequestProperty(
							"User-Agent",
							"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.101 Safari/537.36");

			// The read timeout is 10 s and the connect timeout is 15 s.
			httpConnection.setReadTimeout(10000);
			httpConnection.setConnectTimeout(15000);
			httpConnection.setDoInput(true);
			httpConnection.setRequestMethod("GET");
			httpConnection.setRequestProperty("Accept", "application/json");
			httpConnection.setRequestProperty("X-Environment", "android");

			httpConnection
					.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory
							.getDefault());

			httpConnection.connect();
			InputStream inputStream;

			// Integer division maps every code from 200 to 299 to 2. Any other status returns the
			// error body, which then fails in parseGeoPoint and yields null.
			if ((httpConnection.getResponseCode() / 100) == 2) {
				inputStream = httpConnection.getInputStream();
			} else {
				inputStream = httpConnection.getErrorStream();
			}

			Log.i("WNDGeoHTTPS", googleMapUrl + " : " + httpConnection.getResponseCode());
		

        return inputStream;
    }

    /**
     * Walks rows from index 0 and stops at the first empty label or at index 9, so at most rows 0
     * to 8 appear. Rows whose longitude is "-1" are skipped, and column 3 supplies the coordinates
     * text.
     */
    public List<Map<String, ?>> buildCityEntries(String [][] retrieved){
        List<Map<String, ?>> result = new ArrayList<>();
        int i = 0;
        while (retrieved[i][0].length() > 0 && i < 9) {
            if (!retrieved[i][1].equals("-1")) {
                Map<String, String> tmpcity = new HashMap<>();
                tmpcity.put("city", retrieved[i][0]);
                tmpcity.put("coordinates", "(" + retrieved[i][3] + ")");
                result.add(tmpcity);
            }
            i++;
        }
        return result;
    }

    /**
     * Reads only the first element of "results": geometry.location.lng and lat as strings, and
     * formatted_address as "point". A missing key, an empty array or a null input is caught and
     * gives null.
     */
    public Properties parseGeoPoint(JSONObject geoJSONObject) {
        Properties result = new Properties();

        try {
            String lon = ((JSONArray) geoJSONObject.get("results"))
                    .getJSONObject(0)
                    .getJSONObject("geometry")
                    .getJSONObject("location")
                    .getString("lng");
            String lat = ((JSONArray) geoJSONObject.get("results"))
                    .getJSONObject(0)
                    .getJSONObject("geometry")
                    .getJSONObject("location")
                    .getString("lat");
            String point = ((JSONArray) geoJSONObject.get("results"))
                    .getJSONObject(0)
                    .getString("formatted_address");



            result.setProperty("lon", lon);
            result.setProperty("lat", lat);
            result.setProperty("point", point);
        } catch (Throwable e) {
            Log.i("WND", "Error getGeoPoint" + "\n" + e.getMessage());
            return null;
        }

        return result;
    }

    /**
     * Uses the device's default language for the results. It returns null when the connection or
     * the JSON parsing fails, and parseGeoPoint then also returns null.
     */
    public JSONObject geocodeAddress(String address) {
        String lang = Locale.getDefault().getLanguage();
        InputStream is;
        try {
            is = openGeocodeStream("https://maps.google.com/maps/api/geocode/json", lang, address);
        } catch (Throwable e) {
            Log.i("WND", "Error getInputSream" + "\n" + e.getMessage());
            return null;

        }
        JSONObject loc = new JSONObject();
        try {
            loc = new JSONObject(readStream(is));
        } catch (Throwable e) {
            Log.i("WND", "Error getLocationInfo" + "\n" + e.getMessage());
            return null;
        }

        return loc;
    }
    
    /**
     * Any exception, including a missing location service, leaves gpsEnabled false.
     */
    public void checkGpsProvider() {
 	    
 	    try{
 	    locationManager = (LocationManager) this.getApplicationContext()
 	              .getSystemService(Context.LOCATION_SERVICE);

 	    // getting GPS status
 	    gpsEnabled = locationManager
 	              .isProviderEnabled(LocationManager.GPS_PROVIDER);
 	    Log.i("WNDGPSCheck", "" + gpsEnabled);
 	    }catch (Throwable e){
 	        Log.e("WNDGPSCheck", "Error get provider enabled");
 	        gpsEnabled = false;
 	    }

 	    }
    
    /**
     * Same pattern as checkGpsProvider, for the network provider.
     */
    public void checkNetworkProvider() {
 	    
 	    try{
 	    locationManager = (LocationManager) this.getApplicationContext()
 	              .getSystemService(Context.LOCATION_SERVICE);

 	    // getting Network status
 	    networkEnabled = locationManager
 	              .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
 	    Log.i("WNDNetCheck",""  + networkEnabled);
 	    }catch (Throwable e){
 	        Log.e("WNDNetCheck", "Error get provider enabled");
 	        networkEnabled = false;
 	    }

 	    }
    
    /**
     * Searches for the current location,
     * or opens the location settings if GPS is disabled
     **/
    public void startLocationSearch() {
 	    // Placeholder row while searching: the status text is passed as lat, so the title is empty
 	    // and the second line reads "( " plus the text plus ")".
 	    SimpleAdapter adapter = new SimpleAdapter(this, buildCityList(getString(R.string.searching), "", ""),
                android.R.layout.simple_list_item_2, new String[]{"city", "coordinates"}, 
                					new int[]{android.R.id.text1, android.R.id.text2});
             
    ListView cityList = (ListView)findViewById(R.id.listView);
   	cityList.setAdapter(adapter);
       
    checkNetworkProvider();
    // The network check result is overwritten with false, so the GPS branch below is the one that
    // runs and the else branch at the end is not reached.
    networkEnabled = false;
    if (!networkEnabled){
    	
    	checkGpsProvider();
        if (gpsEnabled) {
        	// On API 23 and later this asks for permission only when both location permissions are
        	// missing. It then returns, so neither the 5 s snapshot nor the 10 s result timer
        	// starts.
        	if (Build.VERSION.SDK_INT >= 23 &&
		            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestLocationPermissions();
				return;
			}
        	try{
            // Updates arrive at most once per 1000 ms and 10 m of movement. Any exception here,
            // including a missing permission, is ignored.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 10, locationListener);
            // After 5 s this replaces lastLocation with the provider's last known fix, which may
            // be null. That happens before the 10 s timer below reads it.
            new android.os.CountDownTimer(5000, 1000) {
                @SuppressLint("MissingPermission")
                public void onTick(long millisUntilFinished) {
             	   
            		
                }
                @SuppressLint("MissingPermission")
                public void onFinish() {
             	   
             	   lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
             }.start();
              
          }catch (Throwable e){
              
          }

           
        }else{
         	// With GPS off, this opens the system location settings and shows a toast; the 10 s
         	// timer below still starts and will report that no location was found.
         	try
    		{
    			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    			startActivity(intent);
    		}
    		catch (Throwable e)
    		{
    			
    		}
         	Toast.makeText(this, R.string.enableGPS, Toast.LENGTH_LONG).show();
    		
        }
        
    }else{
    	if (Build.VERSION.SDK_INT >= 23 &&
	            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestLocationPermissions();
			return;
		}
    	try{
    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 10, locationListener);
    		new android.os.CountDownTimer(5000, 1000) {
              @SuppressLint("MissingPermission")
              public void onTick(long millisUntilFinished) {
           	   
           		
              }
              @SuppressLint("MissingPermission")
              public void onFinish() {
            	  
            	  lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            	  
            	  
              }
           }.start();
    		// Returning here skips the 10 s result timer, so this branch only records
    		// lastLocation.
    		return;
    		
    	}catch (Throwable e){
    		return;
    	}
    }
  
    
    
    // Timeline from onClick3: the snapshot comes at 5 s and updates are removed at 7 s. At 10 s
    // this shows the result or the "enable GPS" row.
    new CountDownTimer(10000, 1000) {
         public void onTick(long millisUntilFinished) {
      	   
         }
         public void onFinish() {
          	   if (lastLocation != null) {
	             
					final SharedPreferences prefs =
								PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	              
	              longitude = "" + lastLocation.getLongitude();
	              latitude = "" + lastLocation.getLatitude();
	            
	              Log.i("WNDGPS", "Found Location (" + longitude +	"," + latitude + ")");
	              
				  String citySelected;
			      //Get Adress
			      final Geocoder geoCoder = new Geocoder(
			              Geo_Activity.this, Locale.getDefault());
			      List<Address> address = null;
			      try {
					address = geoCoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
			      } catch (Throwable e) {
			    	  Log.e("WNDPro", e.getLocalizedMessage());
			    	  
				  } 
			      
			    // Default label, kept when reverse geocoding returns no address or throws.
			    citySelected = getString(R.string.gpscoordtext);
			    if (address != null && address.size() != 0) {
				  	// Falls back to the first address line when the locality or admin area is
				  	// missing, or when the two are equal. Otherwise the label is "locality, admin
				  	// area", so X and Y give "X, Y".
				  	if ((address.get(0).getLocality() == null)
			    		|| (address.get(0).getAdminArea() == null)
			    		|| (address.get(0).getLocality().equals(address.get(0).getAdminArea()))) {
			    		citySelected = address.get(0).getAddressLine(0);
			    	} else {
			    		citySelected = address.get(0).getLocality() + ", " + address.get(0).getAdminArea();
				    }
			    }else{
			    			// With no address, the coordinates are stored at once under the
			    			// default label, for example "label(11.5 48.1)", before any row is
			    			// tapped.
			    			prefs
			    			.edit()
			    			.putString("city", citySelected + "(" + longitude + " " + latitude + ")")
			    			.putString("citymap", longitude + " " + latitude)
			    			.commit();

			    		Log.e("WNDProS", "0 addresses");
			    		  
			      } 
			            
	              Log.i("WNDGPS", "City: " + citySelected);
	              // The latitude is now a real value, not "999", so exactly one row is shown.
	              SimpleAdapter adapter = new SimpleAdapter(Geo_Activity.this, buildCityList(latitude, longitude, citySelected),
	                         android.R.layout.simple_list_item_2, new String[]{"city", "coordinates"}, 
	                         					new int[]{android.R.id.text1, android.R.id.text2});
	                          ListView cityList = (ListView)findViewById(R.id.listView);
	                  		    cityList.setAdapter(adapter);
	                  		  // Copied into a final local so that the anonymous listener can read
	                  		  // it.
	                  		  final String selectedCity = citySelected;  
	                  		    cityList.setOnItemClickListener(new OnItemClickListener()
	                  		    {
	                  		 @Override
	                  		 public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	                  		 {
	                  			// Tapping the row stores the label and "longitude latitude" and
	                  			// closes the activity.
	                  			SharedPreferences.Editor editor = prefs
                                      .edit();
			                        	editor.putString("city", selectedCity);
			                        	editor.putString("citymap", longitude + " " + latitude);			                        	
			                        	editor.commit();

	                  		    finish();
	                  		 }
	                  		    });
             
	                      
	           }else{
	        	   // No fix: the "enable GPS" text goes in as lat, so it shows on the second line,
	        	   // and "not found" is the title. No click listener is attached here.
	        	   SimpleAdapter adapter = new SimpleAdapter(Geo_Activity.this, buildCityList(getString(R.string.enableGPS), "", getString(R.string.citynotfound)),
                           android.R.layout.simple_list_item_2, new String[]{"city", "coordinates"}, 
                           				new int[]{android.R.id.text1, android.R.id.text2});
                    ListView cityList = (ListView)findViewById(R.id.listView);
                    		cityList.setAdapter(adapter);
	        	   Log.i("WNDGPS", "null Location");
	           }
         }
      }.start();
    
    
    
    
  }
    /**
     * Keeps the newest fix in lastLocation. When a provider is enabled or disabled it takes that
     * provider's last known fix instead, and status changes are ignored.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            lastLocation = location;
        }
         
        @SuppressLint("MissingPermission")
        public void onProviderDisabled(String provider) {
            
            lastLocation = locationManager.getLastKnownLocation(provider);
        }
         
        @SuppressLint("MissingPermission")
        public void onProviderEnabled(String provider) {
            
            lastLocation = locationManager.getLastKnownLocation(provider);
        }
         
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    };
    

  /**
   * Raw AsyncTask. doInBackground runs the HTTPS lookup off the main thread, and onPostExecute
   * receives its Properties on the UI thread.
   */
  public class GeocodeTask extends AsyncTask {
        protected Properties doInBackground(Object[] params) {
            String address = "";
            // execute passes a String[]; the loop keeps its last element, so with one argument
            // that element is the address, and with none the address is "".
            for (String s : (String[]) params) {
                address = s;
            }
            return parseGeoPoint(geocodeAddress(address));

        }

        protected void onPostExecute(Object gp) {
            showResult((Properties) gp);
        }

        /**
         * A null result leaves the list as it is. On success only row 0 is replaced, with a real
         * longitude in place of "0", so its row becomes tappable. Rows 1 to 9 keep onClick1's
         * values.
         */
        protected void showResult(Properties props) {
           
	if (props != null) {
			
				
    			cityResults[0][0] = props.getProperty("point");
    			cityResults[0][1] = props.getProperty("lon");
    			cityResults[0][2] = props.getProperty("lat");
    			cityResults[0][3] = props.getProperty("lon") + " "
    			+ props.getProperty("lat");
    			
    			
					SimpleAdapter adapter = new SimpleAdapter(Geo_Activity.this, buildCityEntries(cityResults),
							android.R.layout.simple_list_item_2, new String[] {
					"city", "coordinates" }, 	new int[] { android.R.id.text1,
					android.R.id.text2 });
					ListView cityList = (ListView) findViewById(R.id.listView);
					cityList.setAdapter(adapter);

				
			}
        }
    }

/**
 * First resets the table: row 0 becomes a "not found" placeholder with longitude "0" and the
 * summary text, and rows 1 to 9 become empty with "-1". The platform Geocoder then fills up to 9
 * rows, and a GeocodeTask runs when no geocoder is present or row 0 is still the placeholder.
 */
public void onClick1(View view) {
	
	//Zero Address
 	cityResults[0][0] = getString(R.string.citynotfound);
 	cityResults[0][1] = "0";
 	cityResults[0][2] = "-1";
 	cityResults[0][3] = getString(R.string.citynotfoundsummary);
		
        cityResults[1][0] = "";
	cityResults[1][1] = "-1";		
		
	cityResults[2][0] = "";
	cityResults[2][1] = "-1";		
		
	cityResults[3][0] = "";
	cityResults[3][1] = "-1";		
		
	cityResults[4][0] = "";
	cityResults[4][1] = "-1";		
		
	cityResults[5][0] = "";
	cityResults[5][1] = "-1";		
		
	cityResults[6][0] = "";
	cityResults[6][1] = "-1";		
		
	cityResults[7][0] = "";
	cityResults[7][1] = "-1";		
		
	cityResults[8][0] = "";
	cityResults[8][1] = "-1";		
		
	cityResults[9][0] = "";
	cityResults[9][1] = "-1";		
		
	// Set whenever a platform Geocoder exists, even if the lookup threw. Together with row 0 still
	// holding "0", it triggers the HTTPS fallback below.
	boolean googleSearchFound = false;
	
	Geocoder geocoder = new Geocoder(this, Locale.getDefault());
	if (Geocoder.isPresent()) {
		
	    	List<Address> addressResults = null;
	    	try {
				addressResults = geocoder.getFromLocationName(
								((EditText)findViewById(R.id.editText)).getText().toString(), 9);
	    		for ( int i = 0; i < addressResults.size(); i++ ){
	    			Address address = addressResults.get(i);
	    			
	    			if (address != null) {
							// Same labelling rule as the location search, and empty strings also
							// count as missing.
							if ((address.getAdminArea() == null)
				    		|| (address.getLocality() == null)
				    		|| address.getAdminArea().equals("") || address.getLocality().equals("")
				    		|| (address.getAdminArea().equals(address.getLocality()))) {
								cityResults[i][0] = address.getAddressLine(0);
							} else {
								cityResults[i][0] = address.getLocality() + ", " + address.getAdminArea();
							}
	    				
	    			     	// The fields end up holding the coordinates of the last result
	    			     	// processed.
	    			     	latitude = "" + address.getLatitude();
	    				longitude = "" + address.getLongitude();
	    				
	    				cityResults[i][1] = longitude;
	    				cityResults[i][2] = latitude;
	    				cityResults[i][3] = longitude + " " + latitude;
	    				
	    			}
	    		}

                } catch (Throwable e) {
	        		Log.e("WNDPro GeoCode", e.toString());
                }
                Log.i("WNDGeocoder", "Addr : " + cityResults[0][0]);
                googleSearchFound = true;
	   
       }else{
    	   new GeocodeTask().execute(new String[]{
                   ((EditText)findViewById(R.id.editText)).getText().toString()
           });
       }
	
	if (googleSearchFound && cityResults[0][1].equals("0")) {
            new GeocodeTask().execute(new String[]{
                    ((EditText)findViewById(R.id.editText)).getText().toString()
            });
   }
		
	
	// Built at once from the current table. A GeocodeTask started above later replaces this
	// adapter with its own result.
	SimpleAdapter adapter = new SimpleAdapter(Geo_Activity.this, buildCityEntries(cityResults),
	                android.R.layout.simple_list_item_2, new String[]{"city", "coordinates"}, 
	                new int[]{android.R.id.text1, android.R.id.text2});
	ListView cityList = (ListView)findViewById(R.id.listView);
	cityList.setAdapter(adapter);
	
	cityList.setOnItemClickListener(new OnItemClickListener()
    {
 @Override
 public void onItemClick(AdapterView<?> parent, View v, int position, long id)
 {
 	// Empty rows with "-1" cannot be chosen.
 	if (cityResults[position][1].equals("-1"))
 		return;
 	if (cityResults[position][1] == null)
 		return;
 	
 	// While row 0 is still the "not found" placeholder, taps save nothing. Once row 0 has a
 	// result, the tapped row's label and coordinates are saved and the activity closes.
 	if (!cityResults[0][1].equals("0")){
 		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("citymap", cityResults[position][1] + " " + cityResults[position][2]);
        editor.putString("city", cityResults[position][0]);

        editor.commit();
        
        finish();
 	}

 }
    });

              }

      
/**
 * Closes the activity without changing the stored city.
 */
public void onClick2(View view) {
	finish();     
}

/**
 * Starts a device location search. The permission requests (codes 114 and 115) are asynchronous,
 * so startLocationSearch runs before they are answered and returns early if both permissions are
 * still missing.
 */
public void onClick3(View view) {
	
	lastLocation = null;
	if (Build.VERSION.SDK_INT >= 23) {
		boolean fineLocationMissing = (
				checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED);
		if (fineLocationMissing) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 114);
		}
	}
	if (Build.VERSION.SDK_INT >= 23) {
		boolean coarseLocationMissing = (
				checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED);
		if (coarseLocationMissing) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 115);
		}
	}
	
	findViewById(R.id.button2).requestFocus();   
	
	startLocationSearch();
	
	
	
   // After 7 s this stops location updates; an exception, such as locationManager still being
   // null, is ignored.
   new CountDownTimer(7000, 1000) {
       public void onTick(long millisUntilFinished) {
	    	   
       }
       public void onFinish() {
           try{
	 	    	   	locationManager.removeUpdates(locationListener);
	 	    	   }catch (Throwable e){
	 	    	   }
       }
    }.start();
    
   Log.i("WNDGPS", "Start Search Location");

	
}


 @Override
 protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
	  // Lets the activity show over the lock screen, dismiss the keyguard and keep the screen on;
	  // failures are ignored.
	  try
	  {
		  getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	  }
	  catch (Throwable e)
	  {
	  }

	  try
	  {
		  getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
					    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	  }
	  catch (Throwable e)
	  {
	  }
 	setContentView(R.layout.activity_geo);
	
    final SharedPreferences sharedPreferences =
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	// "999 999" is the default when nothing is stored, and then the label keeps its layout text.
	String cityNow = sharedPreferences.getString("city", "999 999");
	if (!cityNow.equals("999 999")) {

		cityNow = getString(R.string.selectedcity) + cityNow;
		((TextView)findViewById(R.id.textView17)).setText(cityNow);
    }
	    Display display = getWindowManager().getDefaultDisplay();
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    display.getMetrics(displayMetrics);
	    

	    
	    // Fallback height used when the reflective lookup below fails.
	    int mHeightPixels = 600;
	    
	    // On API 16 and lower the raw height is read by reflection; a missing method throws and
	    // keeps the 600 fallback.
	    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN){
	    	try {
	    	    Method mGetRawH = Display.class.getMethod("getRawHeight");
	    	    Display.class.getMethod("getRawWidth");
	    	    mHeightPixels = (Integer) mGetRawH.invoke(display);
	    	    
	    	    	mHeightPixels = mHeightPixels - 10;
	    	    }
	    	    catch (Throwable e) {
	    	        
	    	    }            
	    	


	    }else{
	    	// getRealMetrics gives the full display size, including system bars.
	    	display.getRealMetrics( displayMetrics );
	    	mHeightPixels = displayMetrics.heightPixels;
	    	
	    	
	    	mHeightPixels = mHeightPixels - 10;
	    	
	    
	    }
  
	    
	    
		GridLayout.LayoutParams params = (GridLayout.LayoutParams)this.findViewById(R.id.sw1).getLayoutParams(); 
		// Half of the adjusted height: 1920 pixels become 1910 and then 955.
		params.height = mHeightPixels / 2;
		this.findViewById(R.id.sw1).setLayoutParams(params);
	

	
	
	
	}

}
