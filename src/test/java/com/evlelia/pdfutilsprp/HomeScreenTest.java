package com.evlelia.pdfutilsprp;

import static org.junit.Assert.*;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test
    public void homeGridShowsSixteenTools() {
        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        GridView grid = activity.findViewById(R.id.dashboard_grid);
        assertEquals(16, grid.getAdapter().getCount());
    }
}
