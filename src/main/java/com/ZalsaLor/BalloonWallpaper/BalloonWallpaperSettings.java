/*
 * Builds the wallpaper's settings screen in code and fills it from the settings XML, storing
 * values in the preferences file the wallpaper engine listens on. onCreate lays out a vertical
 * root holding a preference ListView and binds an empty PreferenceScreen to it. It then switches
 * the preference manager to the shared file before inflating the XML, so saved choices such as the
 * background reach the engine's listener. A change listener is registered in onCreate and removed
 * in onDestroy.
 */
package com.ZalsaLor.BalloonWallpaper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * <p>Displays the Activity used to set preferences for the wallpaper.</p>
 * <p>The Activity extends
 * {@link android.preference.PreferenceActivity PreferenceActivity} which
 * reads the XML file for the wallpaper preferences and automatically lists all
 * preferences in the Activity.</p>
 *
 */
public class BalloonWallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        LinearLayout RootView = new LinearLayout(this);
        RootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        RootView.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout Root_PrefView = new LinearLayout(this);
        // Both child containers are a fixed 100 px tall inside the vertical root; the preference
        // list goes in the top one.
        Root_PrefView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 100));
        Root_PrefView.setGravity(Gravity.TOP);
        RootView.addView(Root_PrefView);
        
        LinearLayout AdRootView = new LinearLayout(this);
        AdRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 100));
        AdRootView.setGravity(Gravity.BOTTOM);
        RootView.addView( AdRootView);
        
        
       
        ListView PreferenceView = new ListView(this);
        PreferenceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // PreferenceActivity finds its list by the id android.R.id.list, so this id makes it use
        // this ListView.
        PreferenceView.setId(android.R.id.list);
        
        
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        screen.bind(PreferenceView);
        PreferenceView.setAdapter(screen.getRootAdapter());
        
        Root_PrefView.addView(PreferenceView);
        
        setContentView(RootView);
        setPreferenceScreen(screen);
        
        // Must come before addPreferencesFromResource, so preferences inflated afterwards read and
        // save through the file shared with the service.
        getPreferenceManager().setSharedPreferencesName(BalloonWallpaperService.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.settings);
        
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
    }
    
    protected void onResume()
    {
    	super.onResume(); 
    }
    
   
    @Override
    protected void onDestroy() 
    {   
        // Matches the registration in onCreate, so preference changes stop calling the finished
        // activity.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    	super.onDestroy();
    }
    
    /**
     * Does nothing on a change; the engine's own listener reloads the background.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,  String key) 
    {

    }
    
}
