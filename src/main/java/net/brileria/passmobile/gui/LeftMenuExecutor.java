/*
 * Builds and drives the navigation drawer of an AppCompatActivity. The constructor finds the
 * drawer, navigation view and toolbar from the ids passed in, fills the header with the launcher
 * icon and the app name, adds the Settings and Exit entries in menu group 3, and wires up the
 * toolbar button and item selection. The toolbar button either toggles the drawer or, once
 * disabled through enableOpenCloseLeftMenuButton, acts as back through GuiHandler.
 * refreshMenuSprix clears and rebuilds the menu, and setExitRunnable replaces the default exit.
 */
package net.brileria.passmobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.brileria.passmobile.AppManager;
import net.brileria.passmobile.R;
import net.brileria.passmobile.global.GlobalInfo;

public class LeftMenuExecutor {

    private String LOG_TAG = "LEFT_MENU_EXECUTOR";
    private AppCompatActivity activity;
    private Context context;

    private ArrayList<String> centerMenuItemList;
    private ArrayList<String> footerMenuItemList;

    public NavigationView navigationView;
    private Menu menu;
    private Dialog settingsDialog;

    /**
     * The toolbar click handler reads this on every click, so a change takes effect without
     * registering the listener again.
     */
    private Boolean leftOpenCloseMenuButtonEnabled = true;


    /**
     * Throws when the activity is null. The activity must already contain the three views and have
     * a support action bar; otherwise the lookups or the getSupportActionBar calls fail.
     */
    public LeftMenuExecutor(AppCompatActivity activity0, int idDrawerLayout, int idNavigationView, int idToolbar) throws Exception {
        activity = activity0;

        if (activity == null) {
            throw new Exception("Impossibile creare menu laterale. Activity null");
        }

        context = activity.getApplicationContext();

        navigationView = activity.findViewById(idNavigationView);
        menu = navigationView.getMenu();
        final DrawerLayout drawerLayout = activity.findViewById(idDrawerLayout);

        createTopMenu();
        createCenterMenu();
        createFooterMenu();


        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        enableOpenCloseLeftMenuButton(true);

        // Unlocked mode lets the drawer also be opened and closed by swiping, in addition to the
        // toolbar button.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        Toolbar toolbar = activity.findViewById(idToolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftOpenCloseMenuButtonEnabled) {
                    if (drawerLayout.isDrawerOpen(navigationView)) {
                        drawerLayout.closeDrawer(navigationView);
                    } else {
                        drawerLayout.openDrawer(navigationView);
                    }
                } else {
                    // With the menu button disabled, the same toolbar button goes back through the
                    // GuiHandler singleton, passing true.
                    GuiHandler.getInstance().back(true);
                }
            }
        });


        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(final MenuItem item) {
                        // The item is checked at once; the footer actions uncheck it afterwards so
                        // that Settings and Exit do not stay highlighted.
                        item.setChecked(true);

                        // The action is posted to the view's queue, so it runs after this callback
                        // has returned true.
                        navigationView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Group 3 and ids 0 and 1 are the values createFooterMenu assigns
                                // from list positions; items in other groups do nothing here.
                                switch (item.getGroupId()) {
                                    case 3:
                                        switch (item.getItemId()) {
                                            case 0:
                                                pressBtnSettings(item);
                                                item.setChecked(false);
                                                break;

                                            case 1:
                                                pressBtnExit();
                                                item.setChecked(false);
                                                break;

                                        }
                                        break;
                                }}
                        });

                        return true;
                    }
                }
        );
    }

    private void createTopMenu() {
        // Relies on the header layout order, with child 0 an ImageView and child 1 a TextView;
        // getChildAt returns null for a missing index, and the checks below skip that case.
        LinearLayout header = (LinearLayout) navigationView.getHeaderView(0);

        ImageView headerMenuLogo = (ImageView) header.getChildAt(0);
        if (headerMenuLogo != null) {
            headerMenuLogo.setImageResource(R.mipmap.ic_launcher_new);
        }

        TextView headerMenuTextViewTitle = (TextView) header.getChildAt(1);
        if (headerMenuTextViewTitle != null) {
            headerMenuTextViewTitle.setText(GlobalInfo.APPMANAGER_NAME);
        }
    }

    private void createCenterMenu() {
    }

    

    private void createFooterMenu() {
        // A new list is built on each call and its items are added to the menu again, so the old
        // group 3 must be removed first, as refreshMenuSprix does.
        footerMenuItemList = new ArrayList<>();
        footerMenuItemList.add(activity.getString(R.string.leftMenu_footerList_settings));
        footerMenuItemList.add(activity.getString(R.string.leftMenu_footerList_exit));

        for (int i = 0; i < footerMenuItemList.size(); i++) {
            // The item id is the list index, and both the icon switch below and the selection
            // switch rely on it.
            MenuItem mySettingsMenuItem = menu.add(3, i, Menu.NONE, footerMenuItemList.get(i));

            switch (i) {
                case 0:
                    mySettingsMenuItem.setIcon(R.drawable.ic_settings_black_24px);
                    break;
                case 1:
                    mySettingsMenuItem.setIcon(R.drawable.ic_exit_to_app_black_24px);
                    break;
            }
        }
    }

    private void pressBtnSettings(MenuItem item) {
        // Failures to open settings are logged, not rethrown, so the menu stays usable.
        try {
            SettingsView settingsView = new SettingsView(true, activity, false);
            settingsView.show();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }

    }

    /**
     * When this is null, Exit falls back to AppManager.esci.
     */
    private Runnable _exitRunnable = null;

    public void setExitRunnable(Runnable exitRunnable) {
        _exitRunnable = exitRunnable;
    }

    private void pressBtnExit() {
        if (_exitRunnable != null) {
            _exitRunnable.run();
        } else {
            pressBtnExitDefault();
        }
    }

    private void pressBtnExitDefault() {
        AppManager.getInstance().esci();
    }


    /**
     * Passing null to setHomeAsUpIndicator restores the theme's default up indicator, which goes
     * with the back behaviour the click handler switches to.
     */
    public void enableOpenCloseLeftMenuButton(Boolean enabled) {
        if (enabled) {
            activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        } else {
            activity.getSupportActionBar().setHomeAsUpIndicator(null);
        }

        leftOpenCloseMenuButtonEnabled = enabled;
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }




    /**
     * Removes groups 1 to 3 before rebuilding so that items are not added twice; the header is
     * filled again as well.
     */
    public void refreshMenuSprix() {
        menu.removeGroup(1);
        menu.removeGroup(2);
        menu.removeGroup(3);

        centerMenuItemList = GlobalInfo.SPRIX_NAME_LIST;

        createTopMenu();
        createCenterMenu();
        createFooterMenu();
    }


    /**
     * Label and description pair shown in one row by CustomAdapter.
     */
    private class Riga {
        public Riga(String l, String d) {
            label = l;
            description = d;
        }

        public String label;
        public String description;
    }

    static class ViewHolder {
        TextView LabelSettings;
        TextView DescSettings;
    }

    /**
     * Adapter that shows each Riga as a row_settings_layout row, with the label and the
     * description in two TextViews.
     */
    private class CustomAdapter extends ArrayAdapter<Riga> {
        ArrayList<Riga> righe;
        ViewHolder holder;

        public CustomAdapter(Context context, ArrayList<Riga> _righe) {
            super(context, 0, _righe);
            this.righe = _righe;
        }

        @Override
        public int getCount() {
            return righe.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A row view is inflated only when none is being recycled. Its two TextViews are
            // cached in a ViewHolder stored as the tag, so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = activity.getLayoutInflater().inflate(R.layout.row_settings_layout, null);

                holder.LabelSettings = convertView.findViewById(R.id.LabelSettingsTv);
                holder.DescSettings = convertView.findViewById(R.id.DescriptionSettingsTv);

                convertView.setTag(holder);
            } else {
                // view already defined, retrieve view holder
                holder = (ViewHolder) convertView.getTag();
            }

            Riga riga = getItem(position);

            holder.LabelSettings.setText(riga.label);
            holder.DescSettings.setText(riga.description);

            return convertView;
        }

        @Override
        public Riga getItem(int position) {
            return righe.get(position);
        }
    }

}
