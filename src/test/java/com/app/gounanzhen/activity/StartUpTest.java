/*
 * Builds the home container through Robolectric's full lifecycle and checks that its bottom bar
 * holds four tabs, with only the first one selected.
 */
package com.app.gounanzhen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;

import com.app.gounanzhen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Test
    public void homeShowsFourTabsFirstSelected() {
        Activity_Container home = Robolectric.buildActivity(Activity_Container.class).setup().get();
        ViewGroup bar = home.findViewById(R.id.bottomBar);
        assertEquals(4, bar.getChildCount());
        assertTrue(bar.getChildAt(0).isSelected());
        // Tabs 1 to 3 are each checked, so a second selected tab fails the test even when tab 0 is
        // right.
        for (int i = 1; i < 4; i++) assertFalse(bar.getChildAt(i).isSelected());
    }
}
