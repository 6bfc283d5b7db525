/*
 * Launches the app, checks that the home screen is MainActivity, and checks that each of its two
 * buttons starts its screen: the recharge amount choice and the bill detail.
 */
package com.nordatec.kssmk.ui;

import android.app.Activity;

import com.nordatec.ntsmk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndOpensBothScreens() throws Exception {
        Activity home = Phone.launch();
        assertTrue(home instanceof MainActivity);
        home.findViewById(R.id.button_cz).performClick();
        Phone.next(home, CzMoneyActivity.class);
        home.findViewById(R.id.button_df).performClick();
        Phone.next(home, DfPayDetailActivity.class);
    }
}
