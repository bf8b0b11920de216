/*
 * Hosts the app's fragment screens in one activity, using a single pane on phones and a list plus
 * detail pair on tablets, chosen by which containers the inflated layout has. changeFragment and
 * setupMenu swap fragments into those containers and record the current list and detail fragment.
 * onBackPressed uses those fields as a hand-built back stack, and the handler uses them to route
 * messages. onResume starts the background services and restores the screen. onActivityResult
 * turns a location returned by the map screen into a handler message for the fragments.
 */
package com.ralriza.PrimeLab;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.ralriza.PrimeLab.cloudservice.CloudConfig;
import com.ralriza.PrimeLab.cloudservice.CloudService;
import com.ralriza.PrimeLab.data.AccountData;
import com.ralriza.PrimeLab.data.AppSharedPreferences;
import com.ralriza.PrimeLab.data.DatabaseHandler;
import com.ralriza.PrimeLab.data.MeasurementData;
import com.ralriza.PrimeLab.devicectrl.PrimelabService;
import com.ralriza.PrimeLab.ui.fragments.Accounts;
import com.ralriza.PrimeLab.ui.fragments.CriticalError;
import com.ralriza.PrimeLab.ui.fragments.DeviceUpdate;
import com.ralriza.PrimeLab.ui.fragments.RootListFragment;
import com.ralriza.PrimeLab.ui.fragments.SuperFragment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class AppRoot extends FragmentActivity {
    /**
     * Fragment shown in the detail container on tablets or the main container on phones; it
     * receives handler messages and supplies the parent for manual back navigation.
     */
    private SuperFragment currentDetailFragment=null;
    /**
     * List fragment that also receives handler messages; changeFragment sets it to null on phones
     * when a non-root screen replaces the list, so messages stop reaching it.
     */
    private SuperFragment currentListFragment=null;
    /**
     * Class of the last fragment placed by changeFragment, setupMenu or displayErrorFragment; null
     * until the first screen is set, which onResume uses to decide what to load.
     */
    private Class currentDetailClass=null;
	/**
	 * True when the layout contains the separate detail frame; fixed for the activity's life once
	 * onCreate has run.
	 */
	private boolean mTabletmode;
	
	/**
	 * @category Handlers
	 */
	private Handler mCallback = new Handler(){
		// Offers the message to each fragment that is set, detail first, then list; each fragment
		// that returns false produces its own error log, so one message can be logged twice.
		@Override
		public void handleMessage(Message m) {
			// Send message through entire chain of fragments
			// If one falls through, log it
			if(currentDetailFragment!=null){		
				if(!currentDetailFragment.recvMessage(m)){
					unhandledMessageError(m);
				}
			}
			if(currentListFragment!=null){		
				if(!currentListFragment.recvMessage(m)){
					unhandledMessageError(m);
				}
			}
		}
	};

	/**
	 * Fills the stored cloud port and address from resource strings; the port string must parse as
	 * an integer or parseInt throws.
	 */
	private void setupCloudPrefs(){
        AppSharedPreferences.setCloudPort(this, Integer.parseInt(this.getResources().getString(R.string.cfg_cloud_poolid_eu_port)));
        AppSharedPreferences.setCloudIP(this,this.getResources().getString(R.string.cfg_cloud_poolid_eu_ip));
	}
	
	/**
	 * Turns each byte into two lowercase hex digits; masking with 0xFF makes the value unsigned,
	 * so byte -1 gives "ff" and byte 10 gives "a", padded to "0a".
	 */
	private static String bytesToHexString(byte[] bytes)
    {
             StringBuffer sb = new StringBuffer();
             for(int i = 0; i < bytes.length; i++) {
                 String hex = Integer.toHexString(bytes[i] & 0xFF );
                 if(hex.length() == 1)
                     sb.append('0');

                 sb.append(hex);
             }
             return sb.toString();
    }

    /**
     * Hashes the string's bytes in the platform default charset with SHA-256 and returns 64 hex
     * characters, or the initial empty string if the algorithm is unavailable.
     */
    private String SHA256(String in){
        String out="";
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(in.getBytes());
            out=bytesToHexString(md.digest());
            Log.i("SHA256", "in = " + in +" | result is =" + out);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Builds a string of the given length, one random uppercase letter at a time; nextInt(25)+65
     * covers codes 65 to 89, so letters A through Y.
     */
    private String getRndStr(int length){
        int letter = 65;
        String str="";
        for (int i = 0; i < length; i++){
            letter = new Random().nextInt(25)+65;
            str=str+(char)letter;
        }
        return str;
    }

    /**
     * Divides 100 by a random integer from nextInt(100); a draw of 4, for example, gives 25.0.
     */
    private Double getRndDbl(){
        return (double)100/new Random().nextInt(100);
    }

    private int getRndInt(int n){
        Random rng = new Random();
        return rng.nextInt(n);
    }

    /**
     * Fills the database with test data: nAcc accounts with random text fields, then nRPA random
     * measurements for each of them, then a cloud config built from the stored cloud address and
     * port.
     */
    private void testSetupDb(int nAcc, int nRPA){
        DatabaseHandler db = new DatabaseHandler(this);

        db.reset();

        for(int i=0;i<nAcc;i++) {
            AccountData acc = new AccountData();
            acc.setForename(getRndStr(16));
            acc.setSurname(getRndStr(6));
            acc.setCity(getRndStr(5));
            acc.setStreet(getRndStr(5));
            acc.setCustomerID(getRndStr(5));
            acc.setZipcode(getRndStr(5));
            db.addAccount(acc);
        }

        // The measurement loop indexes this list up to nAcc-1, so it needs at least nAcc accounts,
        // for example the ones just added.
        ArrayList<AccountData> accounts = null;
        try{
            accounts = db.getAllAccounts();
        }
        catch (Throwable e){
            e.printStackTrace();
            if(accounts==null){
                accounts = new ArrayList<AccountData>();
            }
        }

        for(int i=0;i<nAcc;i++){
            for(int j=0;j<nRPA;j++){
                // -1 is passed as the first constructor argument, and the account's database id
                // links the measurement to it.
                MeasurementData md = new MeasurementData(-1,accounts.get(i).getDBID());
                md.setEdited(0);
                md.setIdealLow(Double.NEGATIVE_INFINITY);
                md.setIdealHigh(Double.NEGATIVE_INFINITY);
                md.setDevSerial(getRndStr(6));
                md.setValue(getRndDbl());
                md.setParamID(getRndInt(100));
                md.setScenarioID(getRndInt(80));
                db.addMeasurement(md, accounts.get(i).getDBID());
            }
        }
        
        // Uses the cloud address and port already held in preferences; a failed save is only
        // logged.
        CloudConfig ccfg = new CloudConfig(false,AppSharedPreferences.getCloudIP(this),AppSharedPreferences.getCloudPort(this),"","",0,"",1);
        if(!ccfg.saveConfig(this)){
        	Log.e("AR","couldnt save cloudcfg");
        }
        Log.v("AR","Cloud is "+(AppSharedPreferences.getCloudActive(this)?"active":"inactive"));

        db.close();
    }

	/**
	 * Order matters: the layout must be set before the tablet check, and the first-run setup and
	 * cloud address corrections run on every creation before any fragment is shown in onResume.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allow network access on the main thread
        StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

		setContentView(R.layout.activity_root);

		// On phones the layout has no detail frame, so findViewById returns null.
		mTabletmode = (findViewById(R.id.frame_root_detail)!=null);
        /*
         * Tablet mode is determined via findViewById after the layout is set
         */
        if (mTabletmode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		// The flag is set at the end of installApp, so the language index is stored only once.
		if(!AppSharedPreferences.getFirstTimeSetup(this)){
			installApp();
		}
		
		/**
		 * Correct bad defaults
		 */
		CloudConfig ccfg = CloudConfig.getCloudConfig(this);
		// Each check rewrites a known stored default address to the replacement and saves it, so
		// existing installs pick up the change on their next start.
		if(ccfg.getAddress().equals("203.0.113.10")){
			// New IP address
			ccfg.setAddress("203.0.113.20");
			ccfg.saveConfig(this);
		}

        if(ccfg.getAddress().equals("host.example")){
            // Dead IP
            ccfg.setAddress("203.0.113.20");
            ccfg.saveConfig(this);
        }
        
		// Display name of the current locale, used only for the debug log.
		String locale = this.getResources().getConfiguration().locale.getDisplayName();
	    Log.d("Current locale", locale);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// For screen rotation support
    	super.onConfigurationChanged(newConfig);
    }   

	/**
	 * Neither writes to outState nor calls the superclass, so no view or fragment state goes into
	 * the bundle; onResume rebuilds the screen instead.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	// Not needed for app persistence (db)
    }

    public boolean getViewModeTablet(){
    	return mTabletmode;
    }
        
    /**
     * Every menu item, including the home or up arrow, acts as the back key and is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

   
    /**
     * Starts both services on every resume; startService on a service that is already running
     * delivers another start request instead of creating a second instance.
     */
    @Override
    public void onResume(){
    	startService(new Intent(this, PrimelabService.class));
        startService(new Intent(this, CloudService.class));
        super.onResume();
    	// A tablet always reloads the root list, and the detail pane shows Accounts until some
    	// other detail class has been recorded; a phone shows the root list only if no screen has
    	// been chosen yet.
    	if(mTabletmode){
    		this.setupMenu();
        	if(currentDetailClass==null){
                changeFragment(Accounts.class); // Never give null argument to getClass, please
            }else{
                changeFragment(currentDetailClass.getClass());
            }
    	}else{
    		if(currentDetailClass==null){
    			this.setupMenu();
    		}else{
                changeFragment(currentDetailClass.getClass());
    		}
    	}
        
        // A port below 5 is treated as unset and replaced with the resource defaults.
        if(AppSharedPreferences.getCloudPort(this)<5){
            setupCloudPrefs();
        }
    }
        
    /**
     * On phones, back goes to the current fragment's logical parent, passing along its back
     * parameter; with no detail fragment, it goes to the root list.
     */
    @Override
    public void onBackPressed() {
       	if(!mTabletmode && currentDetailClass!= RootListFragment.class){
       		// Going back is implemented manually to be sure the right previous fragment is displayed
            if(currentDetailFragment!=null){
                // While DeviceUpdate is shown, back does nothing on phones.
                if(currentDetailClass!=DeviceUpdate.class){ // Disallow leaving the Update fragment
                    changeFragment(currentDetailFragment.getLogicalParent(), currentDetailFragment.getBackParam());
                }
            }
            else{
                changeFragment(RootListFragment.class);
           	}
       	}else{
       		// Reached on tablets or on the phone root list; none of the transactions in this class
       		// are added to the back stack, so the default handling has no fragment entry to pop
       		// here.
       		super.onBackPressed();
       	}
    }
    
    /**
     * Maps the device language to a stored index: eng 0, deu 1, spa 2, fra 3, rus 4, zho 5; any
     * other language leaves the index untouched.
     */
    private void installApp(){
        // Store the default language of this device
    	Locale current = getResources().getConfiguration().locale;
        if(current.getISO3Language().equals("eng")){			AppSharedPreferences.setStateLangId(this,0);		}
        if(current.getISO3Language().equals("deu")){			AppSharedPreferences.setStateLangId(this,1);		}
        if(current.getISO3Language().equals("spa")){			AppSharedPreferences.setStateLangId(this,2);		}
        if(current.getISO3Language().equals("fra")){			AppSharedPreferences.setStateLangId(this,3);		}
        if(current.getISO3Language().equals("rus")){			AppSharedPreferences.setStateLangId(this,4);		}
        if(current.getISO3Language().equals("zho")){			AppSharedPreferences.setStateLangId(this,5);		}

        AppSharedPreferences.setFirstTimeSetup(this);
    }
           
    /**
     * Creates a new root list fragment and makes it the current list fragment; on phones it also
     * becomes the detail fragment, so onBackPressed sees the root screen.
     */
    public void setupMenu(){
    	Bundle args=new Bundle();
    	SuperFragment frag = new RootListFragment();
    	frag.setArguments(args);
        currentListFragment=frag;

    	// The tablet path uses a plain commit without running it immediately, while the phone path
    	// allows state loss and runs the transaction at once so the fragment is attached before
    	// this method returns.
    	if(mTabletmode){
    		getSupportFragmentManager().beginTransaction().replace(R.id.frame_root_list, frag).commit();
    	}else{
            currentDetailClass=RootListFragment.class;
            currentDetailFragment = frag;
    		// Do not clear backstack when calling this on smartphone, it happens in onBackPressed!
    		getSupportFragmentManager().beginTransaction().replace(R.id.frame_root_main, frag).commitAllowingStateLoss();
	        getSupportFragmentManager().executePendingTransactions();
	    }
    }
    
    /**
     * Instantiates the class reflectively, so it needs a public no-argument constructor and must
     * extend SuperFragment for the casts below; the parameter reaches the fragment through
     * setParameter.
     */
    public void changeFragment(Class fragclass, Object param){
    	// First, set up both tablet and smartphone context
    	// Second, change fragment layout manager
    	
    	Fragment frag;   
    	ActionBar actionBar;
    	int target;
    	Bundle args;
        args=new Bundle();
    	try{
            // Class.class creates no fragment and changes no state.
            if(fragclass==Class.class){
                // Alias for receiving messages
                return;
            }else{
                frag = (Fragment)fragclass.newInstance();
            }
    	}
    	catch(Exception e){
    		// On a failed instantiation the current fragments and classes stay as they were.
    		Log.e("AppRoot","Could not change fragment \""+fragclass.toString()+"\": "+e.getMessage());
    		e.printStackTrace();
    		return;
    	}
        frag.setArguments(args);

        ((SuperFragment)frag).setParameter(param);

    	// On what layout container to change the fragment
    	target=mTabletmode?R.id.frame_root_detail:R.id.frame_root_main;
    	
    	/**
    	 * Custom backstack
    	 */
    	currentDetailClass=fragclass;
        // These assignments are what onBackPressed and the message handler read, so they are
        // updated before the transaction is committed.
        currentDetailFragment = (SuperFragment)frag;
        if(!mTabletmode && fragclass!=RootListFragment.class){
            currentListFragment=null;
        }

    	if(!mTabletmode){
	    	actionBar = getActionBar();
	    	// The up arrow appears on every phone screen except the root list; tapping it calls
	    	// onBackPressed through onOptionsItemSelected.
	    	actionBar.setDisplayHomeAsUpEnabled(!(frag.getClass()==RootListFragment.class));
    	}

    	try {
    		// Commits even after state saving and runs at once so the new fragment is attached
    		// when this returns; exceptions from the transaction are printed, and the recorded
    		// fragment fields keep the new values.
    		getSupportFragmentManager().beginTransaction().replace(target, frag).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }

    public void changeFragment(Class fragclass){
        changeFragment(fragclass, null);
    }

    /*
     * UI Magic
     */
    public void displayErrorFragment(String etitle, String emessage, String esubtext){
        // Used to display an error fragment if something went wrong
        int target = mTabletmode?R.id.frame_root_detail:R.id.frame_root_main;
        // The message is set on the fragment before it is added, then it is recorded as the
        // current detail, so on phones back goes to its logical parent.
        CriticalError fr = new CriticalError();
        fr.setErrorMsg(etitle, emessage, esubtext);
        currentDetailFragment=fr;
        currentDetailClass=CriticalError.class;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(target, fr);
        fragmentTransaction.commit();
    }

    /*
     * Error Handlers
     */
    private void unhandledMessageError(Message m){
    	// This method is designed to signal unhandled messages
    	Log.e("AppRoot","Unhandled Message fell through!");
    	// Logs only the code and arg1, not the message's data bundle.
    	Log.e("AppRoot","Message code "+m.what+" arg1: "+m.arg1);
    }
    
    /**
     * Result wird von Map geschickt..
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Hands a fragment's result on; a fragment's request code comes with its index in the high bits.
    	super.onActivityResult(requestCode, resultCode, data);
    	// Either code matching is enough; a cancelled map brings no data.
    	if(data!=null && ((requestCode&0xffff)==1337 || resultCode==1337)){
    		// Location changed! ==> Send handler message
    		Message m = mCallback.obtainMessage();
    		// The same code is reused as the message's what, and the location string is copied
    		// into its data bundle under the key the map screen used.
    		m.what=1337;
    		m.getData().putString("location", data.getStringExtra("location"));
    		mCallback.sendMessage(m);
    	}
    }


    /**
     * Lets fragments post messages that reach both current fragments through handleMessage.
     */
    public Handler getRootHandler(){
    	return mCallback;
    } 

}
