/*
 * Hosts all screens in a single content container, below a toolbar whose menu button opens the
 * drawer listing MenuList's entries. On a fresh start it commits home, then adds the splash over
 * it in a second transaction on the back stack, and wires the splash to call back into home. A
 * tapped drawer entry is mapped by its icon to a new fragment, which replaces the container after
 * the back stack is cleared. The livestream entry launches its own activity instead.
 */
package com.syberia.alyaqeen.alyaqeen.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syberia.alyaqeen.R;
import com.syberia.alyaqeen.alyaqeen.about.AboutFragment;
import com.syberia.alyaqeen.alyaqeen.agenda.AgendaFragment;
import com.syberia.alyaqeen.alyaqeen.audio.AudioFragment;
import com.syberia.alyaqeen.alyaqeen.contact.ContactFragment;
import com.syberia.alyaqeen.alyaqeen.dawah.DawahFragment;
import com.syberia.alyaqeen.alyaqeen.donation.DonationFragment;
import com.syberia.alyaqeen.alyaqeen.drawer.DrawerItem;
import com.syberia.alyaqeen.alyaqeen.drawer.MenuList;
import com.syberia.alyaqeen.alyaqeen.home.HomeFragment;
import com.syberia.alyaqeen.alyaqeen.library.LibraryFragment;
import com.syberia.alyaqeen.alyaqeen.livestream.LiveStreamActivity;
import com.syberia.alyaqeen.alyaqeen.news.NewsFragment;
import com.syberia.alyaqeen.alyaqeen.prayertime.PrayerFragment;
import com.syberia.alyaqeen.alyaqeen.qa.QuestionAnswerFragment;
import com.syberia.alyaqeen.alyaqeen.settings.SettingsFragment;
import com.syberia.alyaqeen.alyaqeen.splash.SplashScreenFragment;
import com.syberia.alyaqeen.alyaqeen.video.VideoFragment;

/**
 * Hosts every screen in content_fragment. On first create home is shown with the splash added over
 * it; the splash pops itself when done.
 */
public class MainActivity extends AppCompatActivity {
    public static final String TAG = "MainActivity";

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.lv_drawer);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_menu_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // The adapter comes from MenuList's shared instance, and the icons of its entries are what
        // openMenuItem switches on.
        drawerList.setAdapter(MenuList.getInstance(this).getMenuListAdapter(this));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMenuItem((DrawerItem) parent.getItemAtPosition(position));
                drawerLayout.closeDrawer(drawerList);
            }
        });

        // Only on a fresh start: after recreation the fragment manager restores the earlier
        // fragments itself, and adding home and splash again would stack duplicates.
        if (savedInstanceState == null) {
            HomeFragment home = new HomeFragment();
            home.initialStartup();
            SplashScreenFragment splash = new SplashScreenFragment();
            splash.setSplashListener(home);

            FragmentManager fm = getSupportFragmentManager();
            // Two separate commits: home replaces whatever the container holds, then the splash is
            // added over it on the back stack, so popping the splash reveals home.
            fm.beginTransaction().replace(R.id.content_fragment, home).commit();
            fm.beginTransaction().add(R.id.content_fragment, splash).addToBackStack(null).commit();
        }
    }

    /**
     * The drawer's entries are told apart by their icons, which MenuList gives one per entry.
     */
    private void openMenuItem(DrawerItem item) {
        Fragment f = null;
        // An icon that matches no case leaves f null, and then nothing changes.
        switch (item.icon) {
            case R.drawable.home: f = new HomeFragment(); break;
            case R.drawable.gebedstijden: f = new PrayerFragment(); break;
            case R.drawable.nieuws_red: f = new NewsFragment(); break;
            case R.drawable.bibliotheek_red: f = new LibraryFragment(); break;
            case R.drawable.qa_red: f = new QuestionAnswerFragment(); break;
            case R.drawable.agenda_red: f = new AgendaFragment(); break;
            case R.drawable.audio_red: f = new AudioFragment(); break;
            case R.drawable.video_red: f = new VideoFragment(); break;
            case R.drawable.instellingen: f = new SettingsFragment(); break;
            case R.drawable.over_ons: f = new AboutFragment(); break;
            case R.drawable.ideal: f = new DonationFragment(); break;
            case R.drawable.dawahdrager: f = new DawahFragment(); break;
            case R.drawable.contact: f = new ContactFragment(); break;
            // Livestream runs as a separate activity, so the current screen, the toolbar and the
            // back stack stay as they are.
            case R.drawable.livestream:
                startActivity(new Intent(this, LiveStreamActivity.class));
                return;
        }

        if (f != null) {
            // Home hides the toolbar and shows its own; every other screen uses this one.
            toolbar.setVisibility(f instanceof HomeFragment ? View.GONE : View.VISIBLE);
            FragmentManager fm = getSupportFragmentManager();
            // Popping inclusively from the bottom first drops the splash or any stacked screens,
            // so the new screen is alone in the container and Back does not return to an older
            // one.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().replace(R.id.content_fragment, f).commit();
        }
    }
}
