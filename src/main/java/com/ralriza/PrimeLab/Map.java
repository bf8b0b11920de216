/*
 * Shows a map for one account and lets the user pick a new position for it. The "lat/lng" location
 * extra places a marker and centers the camera; with no usable location, the camera goes to the
 * most precise last-known device fix or a fixed fallback. A long click moves a second marker and
 * reveals the Set button. Set writes the position either to the cloud or to the local database,
 * then returns it as a "location" result to the calling activity; Cancel finishes without a
 * result.
 */
package com.ralriza.PrimeLab;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudConnection;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.ui.helpers.SimpleDialogs;

import java.util.List;

public class Map extends Activity {

	/**
	 * Map from the layout's map fragment, set in onCreate before any camera or marker call.
	 */
	private GoogleMap map;
	/**
	 * Latitude and longitude parsed from the location extra; they stay 0 when the extra has no
	 * single slash or fails to parse.
	 */
	private double x=0;
	private double y=0;

    /**
     * Asks every provider, enabled or not, for its last-known fix and keeps the one with the
     * smallest accuracy radius.
     */
    private void cameraBestGuess(){
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> matchingProviders = locationManager.getAllProviders();
        Location bestResult = null;
        // The check keeps the location with the smallest getAccuracy value, the narrowest
        // error radius: the most precise fix.
        float accuracy = Float.MAX_VALUE;
        for (String provider: matchingProviders) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                float acc = location.getAccuracy();
                if (acc < accuracy) {
                    bestResult = location;
                    accuracy = acc;
                }
            }
        }

        // When no provider has any cached fix, the camera uses fixed coordinates; both branches
        // zoom to level 17.
        if(bestResult==null){
        	// Fallback position
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.012581,8.404294),17));
        }
        else{
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(bestResult.getLatitude(),bestResult.getLongitude()),17));        	        	
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		Intent i = getIntent();
		final String loc = i.getStringExtra("location");
		Log.d("Map","Location = "+loc);
		// The account id defaults to 0 when the extra is missing.
		final int uid = i.getIntExtra("userid",0);
		
		// Pre-Setup marker
		if(loc.split("/").length==2){
			// "49.5/8.4" parses to x 49.5 and y 8.4; text such as "a/b" throws, is logged, and
			// leaves both at 0.
			try{
				x=Double.parseDouble(loc.split("/")[0]);
				y=Double.parseDouble(loc.split("/")[1]);
			}
			catch(Exception e){
				Log.e("MAP","GPS unparsable: "+loc);
			}
		}
		Log.d("Map","x/y = "+x+"/"+y);
		// Displays the map with gps point
		setContentView(R.layout.activity_map);
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

		// Display "own" position
		map.setMyLocationEnabled(true);
		
		// Center map on marker
		Marker m;
		// A zero in either coordinate counts as no stored position, so the camera uses
		// cameraBestGuess and no named marker is added.
		if(x!=0 && y!=0){
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(x,y),17));
			m = map.addMarker(new MarkerOptions()
					.position(new LatLng(x,y))
					.title(i.getStringExtra("nametag")));
			m.setVisible(true);
		}else{
	        cameraBestGuess();
		}
		
		// Setup marker for the position picked by long click
		String mtitle = this.getResources().getString(R.string.activity_map_mark);
		// Added at 0,0 before any long click; its position is what Set saves.
		final Marker clickmarker = map.addMarker(new MarkerOptions().title(mtitle).position(new LatLng(0,0)));
		
		map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			
			@Override
			public void onMapLongClick(LatLng point) {
				clickmarker.setPosition(point);
				clickmarker.setVisible(true);
				// The Set button is made visible only here, after a position has been picked.
				findViewById(R.id.activity_map_btnSet).setVisibility(View.VISIBLE);
			}
		});
		
		// Setup input widgets
		Button set = (Button) findViewById(R.id.activity_map_btnSet);
		set.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes a new LatLng copied from the click marker's current position.
				fin(uid,new LatLng( clickmarker.getPosition().latitude, clickmarker.getPosition().longitude));
			}
		});
		Button exit = (Button) findViewById(R.id.activity_map_btnCancel);
		exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Discard results
				finish();
			}
		});
      
		// Display usage tip
		String motd = this.getResources().getString(R.string.activity_map_tap);
		SimpleDialogs.showSimpleToast(this, motd);
	}
	
	/**
	 * An unknown account is only logged and the activity stays open; otherwise the position is
	 * stored as "latitude/longitude" text and returned with RESULT_OK.
	 */
	private void fin(int uid, LatLng position){
		DatabaseHandler db = new DatabaseHandler(this);
		AccountData ac =db.getAccount(uid);
		if(ac==null){
			Log.w("Map","Account not found: "+uid);
		}else{
			ac.setGeo(position.latitude+"/"+position.longitude);
			Log.d("Map","Setting geo = "+ac.getGeo());
			// If cloud storage is on, transmit change to cloud and close the db connection
			CloudConfig ccfg = CloudConfig.getCloudConfig(this);
			// With the cloud active, the database is closed without updating the local account,
			// and the change goes only to the cloud; connect, login and editUser stop at the first
			// step that returns false, and a failure shows an error toast.
			if(ccfg!=null && ccfg.isActive()){
				db.close();
				CloudConnection cc = new CloudConnection(null,ccfg,this);
				if(cc.connect() && cc.login() && cc.editUser(ac)){
					SimpleDialogs.showSimpleToast(this, this.getResources().getString(R.string.global_operation_success));	
				}else{
			        SimpleDialogs.showSimpleToast(this, this.getResources().getString(R.string.cloud_error_io));
				}
				cc.disconnect();
			}else{
				// Without an active cloud config, the local account row is updated before the
				// database is closed.
				db.updateAccount(ac);
				db.close();
			}
			// The result is set even when the cloud update failed, so the caller still receives
			// the new location string.
			Intent result = new Intent();
			result.putExtra("location", ac.getGeo());
			setResult(RESULT_OK, result);
			finish();
		}
	}

}
