/*
 * Shows a list of notification sounds, saves the one tapped and plays it as a preview. Names,
 * images and function ids come from parallel resource arrays, and the file to play is taken from
 * SOUND_FILE_LIST at the same row position. The choice is stored under SOUND_PREF_STRING in the
 * SOUND_PREF preferences, where getSoundPrefs reads it back with "notification" as the default.
 */
package com.dorrono.ecsdk.ui.activity;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toolbar;

import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.adapters.ECSoundListAdapter;

public class ECSoundPrefsActivity extends ListActivity {
	
	protected static final int defaultNotification = 0;
	protected static final int codeAlert = 1;
	protected static final int redAlert = 2;
	protected static final int slowAlert = 3;
	protected static final int spaceAlert = 4;
	protected static final int urgentAlert = 5;
	protected static final int fastbeep = 6;
	
	/**
	 * The sound currently previewing; kept so the next tap can stop it before another starts.
	 */
	Ringtone ringtone;
	
	protected String soundList[];
	protected int soundIDList[];
	protected Drawable soundImageList[];
	/**
	 * Row last marked as chosen; it starts null, so no row is marked when the screen opens.
	 */
	View currentChecked = null;
	
	ListView list;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.soundprefs);
	    
	    list = getListView();
	    
	    Toolbar toolbar = findViewById(R.id.sounds_toolbar);
	    setActionBar(toolbar);
	    
	    setupSoundList();
	    
	}

	protected void setupSoundList (){
		
		TypedArray soundImageListTArray = getResources().obtainTypedArray(R.array.SOUND_LIST_IMAGES);
		TypedArray soundListTArray = getResources().obtainTypedArray(R.array.SOUND_LIST_FUNCTION);
		
		String tempSoundList[] = getResources().getStringArray(R.array.SOUND_LIST);
		
		// Room for seven entries; entry i of each resource array fills slot i of the matching
		// field.
		soundList = new String[7];
		soundIDList = new int[7];
		soundImageList = new Drawable[7];
		
		for (int i = 0; i < soundListTArray.length(); i++) {
			
			soundList[i] = tempSoundList[i];
			// Stores 0 when an entry has no integer value.
			soundIDList[i] = soundListTArray.getInt(i, 0);
			soundImageList[i] = soundImageListTArray.getDrawable(i);
		
		}
		
		setListAdapter(new ECSoundListAdapter(this, R.layout.row_sound_settings, soundList, soundImageList));

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    
	    // Clears the mark on each row the ListView currently holds as a child and then on the
	    // remembered row, so only the tapped row ends up marked.
	    for (int i = 0; i < l.getChildCount(); i++) {
	    	
	    	View currentItem = l.getChildAt(i);
	    	
	    	((ECSoundListAdapter) getListAdapter()).unCheckedImage(currentItem);
	    }
	    
    	if(currentChecked != null){
    		
    		((ECSoundListAdapter) getListAdapter()).unCheckedImage(currentChecked);
    		
    	}
    	
    	//Manually call this to change the look and feel
	    ((ECSoundListAdapter) getListAdapter()).checkedImage(v);
	    
    	String[] sounds = getResources().getStringArray(R.array.SOUND_FILE_LIST);
    	
    	// The same position indexes the display list and SOUND_FILE_LIST, so both arrays must keep
    	// the same order.
    	saveSoundPrefs(sounds[position]);

		playSound(sounds[position]);

	    currentChecked = v;
	    }
	
	public void playSound(String sound){
		
		if(sound == null){
			// A null name falls back to the default sound.
			sound = "notification";
		}
		
		Uri uri = Uri.parse("android.resource://"+this.getPackageName()+"/raw/"+sound);
		if(uri ==  null){
			uri = Uri.parse("android.resource://"+this.getPackageName()+"/raw/"+"notification");
		}
		
		if( uri != null ){
			// Stopping the previous preview first keeps sounds from overlapping on quick taps.
			if(ringtone != null){
				
				ringtone.stop();
			}
			
			ringtone = RingtoneManager.getRingtone(this, uri);
		
			if(ringtone != null){
				
				// Plays on the notification stream, so the preview volume follows the notification
				// volume setting.
				ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
				
				ringtone.play();
			}
		}
	}
	
	
	
	  public void saveSoundPrefs(String sound){
	    	// commit() writes synchronously.
	    	SharedPreferences sharedSoundPrefs = getSharedPreferences("SOUND_PREF", MODE_PRIVATE);
	    	SharedPreferences.Editor editor = sharedSoundPrefs.edit();
	    	editor.putString("SOUND_PREF_STRING", sound).commit();
	    }
	    
	    public String getSoundPrefs(){
	    	SharedPreferences sharedSoundPrefs = getSharedPreferences("SOUND_PREF", MODE_PRIVATE);
	    	return sharedSoundPrefs.getString("SOUND_PREF_STRING", "notification");
	    }

        @Override
        public void finish() {
            super.finish();
        }


}
