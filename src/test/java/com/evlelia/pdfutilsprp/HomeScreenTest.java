/*
 * Starts the home screen and checks its title, its grid of tool tiles and the entries the options
 * menu shows. It also checks that the output entry and the settings entry each open their own
 * screen.
 */
package com.evlelia.pdfutilsprp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.talrodex.pdfsuitelibrary.OutputDirectoryActivity;
import com.talrodex.pdfsuitelibrary.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.HostTestRunner;

@RunWith(HostTestRunner.class)
public class HomeScreenTest {
    @Test
    public void startShowsSixteenToolTilesAndTheMenu() throws Exception {
        // Called before the activity is built, as in JobTestBase.startApp.
        Host.install();
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        assertTrue(home.getApplication() instanceof MainApplication);
        assertEquals("PDF Editor", home.getSupportActionBar().getTitle().toString());
        GridView grid = home.findViewById(R.id.dashboard_grid);
        assertEquals(16, grid.getAdapter().getCount());
        // Index 15 is the sixteenth and last tile.
        TextView last = grid.getAdapter().getView(15, null, grid).findViewById(R.id.dashboard_icon_text);
        assertEquals("Reduce Size", last.getText().toString());

        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill, with no action bar
        // needed.
        Menu menu = new PopupMenu(home, grid).getMenu();
        home.onCreateOptionsMenu(menu);
        List<String> shown = new ArrayList<>();
        // Only visible items are collected, so hidden menu entries drop out of the expected list.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                shown.add(menu.getItem(i).getTitle().toString());
            }
        }
        assertEquals(List.of("Output", "Settings", "Rate"), shown);
        // The output entry is reached by clicking its action view, while settings below goes
        // through the menu-item click.
        menu.findItem(R.id.show_output_directory_fancy).getActionView().performClick();
        Intent output = shadowOf(home).getNextStartedActivity();
        assertEquals(OutputDirectoryActivity.class.getName(), output.getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
