/*
 * Checks that each layout the app inflates holds, under each id the code looks up, a view of the
 * class it is cast to. VIEWS has one row per layout: the layout id, then pairs of view id and
 * expected class. The test walks each row's pairs two at a time. Layouts whose root is a
 * DrawerLayout also get their navigation header checked. A last check covers the parent type of
 * one button.
 */
package net.brileria.passmobile;

import static org.junit.Assert.assertTrue;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric so the app's real resources and the support and design widgets can be
 * inflated.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /** Each layout the code inflates, with each view it looks up and the type it casts that view to. */
    private static final Object[][] VIEWS = {
        {R.layout.activity_main_new, R.id.mainActivityScroll, ScrollView.class, R.id.main_toolbar, Toolbar.class,
            R.id.main_drawerlayout, DrawerLayout.class, R.id.main_navigationView, NavigationView.class},
        {R.layout.activity_list_app, R.id.toolbar, Toolbar.class, R.id.listapp_imageview, ImageView.class,
            R.id.listapp_listview, ListView.class, R.id.drawerlayout, DrawerLayout.class, R.id.navview, NavigationView.class},
        {R.layout.activity_list_azie, R.id.listazie_toolbar, Toolbar.class, R.id.listazie_layout, LinearLayout.class},
        {R.layout.activity_inner_app, R.id._toolbarActionBar, Toolbar.class, R.id.drawerLayout, DrawerLayout.class,
            R.id.layoutForForm, LinearLayout.class, R.id.footerButtonBarWithDivider, LinearLayout.class,
            R.id.footerButtonBar, LinearLayout.class, R.id.navigationView, NavigationView.class},
        {R.layout.activity_getsign, R.id.toolbar, Toolbar.class, R.id.viewDrawsign, net.brileria.passmobile.sign.DrawingView.class},
        {R.layout.floatingbutton, R.id.fab, FloatingActionButton.class},
        {R.layout.listviewnascondivisualizza, R.id.listnascondivisualizza, ListView.class,
            R.id.buttonnascondivisualizza, Button.class, R.id.buttonnascondivisualizzaannulla, Button.class},
        {R.layout.rownascondivisualizza, R.id.textviewnascondivisualizza, TextView.class, R.id.switchnascondivisualizza, Switch.class},
        {R.layout.rowscegliordinamento, R.id.textviewscegliordinamento, TextView.class, R.id.spinnerPosizionescegliordinamento, Spinner.class,
            R.id.buttonSUscegliordinamento, Button.class, R.id.buttonGIUscegliordinamento, Button.class},
        {R.layout.rowscegliordinamento_small, R.id.textviewscegliordinamento, TextView.class, R.id.spinnerPosizionescegliordinamento, Spinner.class,
            R.id.buttonSUscegliordinamento, Button.class, R.id.buttonGIUscegliordinamento, Button.class},
        {R.layout.rowscegliordinamento_blanck},
        {R.layout.row_settings_layout, R.id.LabelSettingsTv, TextView.class, R.id.DescriptionSettingsTv, TextView.class},
        {R.layout.stepper_dimensione, R.id.viewTextStepper, View.class, R.id.linearLayoutStepper, LinearLayout.class,
            R.id.menoDimensione, ImageView.class, R.id.piuDimensione, ImageView.class},
    };

    @Test
    public void everyLayoutHoldsTheViewsTheCodeCasts() {
        // The context is wrapped in the app theme so that widgets reading theme attributes inflate
        // as they do in the app.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        for (Object[] row : VIEWS) {
            // With a null parent the layout inflates on its own, without attaching to any parent.
            View root = inflater.inflate((Integer) row[0], null);
            // Starting at 1 in steps of 2 reads (id, class) pairs, so each row must hold whole
            // pairs. The rowscegliordinamento_blanck row has length 1, so for it the loop does
            // nothing and only the inflation is checked.
            for (int i = 1; i < row.length; i += 2) {
                View view = root.findViewById((Integer) row[i]);
                // isInstance is false for null, so a missing id fails the same way as a wrong
                // type. The message gives the layout id and the view id as numbers.
                assertTrue("layout " + row[0] + " view " + row[i], ((Class<?>) row[i + 1]).isInstance(view));
            }
            // Only a root that is a DrawerLayout is checked. The casts then take its child at
            // index 1 to be the NavigationView and its first header to be a ViewGroup.
            if (root instanceof DrawerLayout) {
                // The drawer's header: the menus set child 0's image and child 1's text.
                ViewGroup header = (ViewGroup) ((NavigationView) ((ViewGroup) root).getChildAt(1)).getHeaderView(0);
                // The header root itself must also be a LinearLayout, not just hold an image and a
                // text.
                assertTrue(header instanceof LinearLayout && header.getChildAt(0) instanceof ImageView && header.getChildAt(1) instanceof TextView);
            }
        }
        // The OK button's parent takes LinearLayout.LayoutParams (PropListButton).
        assertTrue(inflater.inflate(R.layout.listviewnascondivisualizza, null).findViewById(R.id.buttonnascondivisualizza).getParent() instanceof LinearLayout);
    }
}
