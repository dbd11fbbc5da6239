/*
 * Lists sound names in a ListView and marks the row of the sound saved in shared preferences.
 * getView inflates or reuses a row and reads the saved name under PREFS_KEY in PREFS_NAME. It then
 * finds that name's index in the SOUND_FILE_LIST array resource and shows the check image only on
 * the row at that index. This means the text items must follow the same order as that array.
 */
package com.dorrono.ecsdk.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrono.ecsdk.ui.R;

import java.util.Arrays;

public class ECSoundListAdapter extends ArrayAdapter<String> {

    private String[] textItems = null;
    private Drawable[] imageItems=null;
    private ImageView rowIcon;
    private TextView rowText;



    /**
     * Preference file and key that hold the chosen sound name; getSoundPrefs reads them in private
     * mode.
     */
    public static final String PREFS_NAME = "SOUND_PREF";
    public static final String PREFS_KEY = "SOUND_PREF_STRING";
    public View uncheckImage = null;

    /**
     * Both arrays are indexed by position. getView reads images at every position, so it must be at
     * least as long as staticData.
     */
    public ECSoundListAdapter(Context context, int resource, String[] staticData, Drawable[] images) {
        super(context,resource,staticData);
        this.textItems = staticData;
        this.imageItems = images;
    }

    public int getCount()
    {
        return this.textItems.length;
    }



    /**
     * Falls back to "notification" when nothing is saved, so with no saved choice the row at that
     * name's index in SOUND_FILE_LIST is marked.
     */
    public String getSoundPrefs() {
        SharedPreferences settings = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFS_KEY, "notification");
    }


    public String getItem(int position)
    {
        return this.textItems[position];

    }

    public Drawable getImageItem(int position)
    {
        return this.imageItems[position];

    }






    /**
     * Hides only a visible mark; INVISIBLE keeps its space so the text stays aligned, and a GONE
     * view is left unchanged.
     */
    public void unCheckedImage(View v){
        ImageView chk_img = v.findViewById(R.id.sound_list_Img);
        if(chk_img.getVisibility()==View.VISIBLE){
            chk_img.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Only turns INVISIBLE into VISIBLE; a GONE view stays hidden.
     */
    public void checkedImage(View view){
        ImageView chk_img = view.findViewById(R.id.sound_list_Img);
        if(chk_img.getVisibility()==View.INVISIBLE){
            chk_img.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        // Reuses the recycled row when the list offers one and inflates only for new rows.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_sound_settings, parent, false);
        }
        //Get the alert sound list
        String[] mAlarmSounds_array = getContext().getResources().getStringArray(R.array.SOUND_FILE_LIST);
        //Check selected sound from prefs
        String sound = getSoundPrefs();
        //Mark the row of the selected sound
        if(position == (Arrays.asList(mAlarmSounds_array).indexOf(sound))){
            // The preference and the array are read again for every row. A saved name at index 2
            // marks only row 2; a name missing from the array gives indexOf -1, so no row is
            // marked.
            checkedImage(convertView);
        } else {
            // A recycled row may still carry the mark of the row it showed before.
            unCheckedImage(convertView);
        }

        String  rowItem = getItem(position);
        getImageItem(position);
        // The icon is the same view the check mark toggles; both fields are overwritten on every
        // call and hold the last row drawn.
        rowIcon = convertView.findViewById(R.id.sound_list_Img);
        rowText = convertView.findViewById(R.id.sound_list_tv);
        rowText.setText(rowItem);

        return convertView;
    }
}
