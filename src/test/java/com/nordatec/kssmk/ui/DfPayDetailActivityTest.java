/*
 * Opens the bill detail screen from the home screen and checks the customer, amounts and rows it
 * shows. It also checks the toasts of the three payment choices, the home and back links, and that
 * ticking a row adds its amount to the total. The tick state is tested through the adapter's view
 * recycling, so it must follow the row position, not the reused view.
 */
package com.nordatec.kssmk.ui;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.nordatec.ntsmk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DfPayDetailActivityTest {

    private DfPayDetailActivity open() throws Exception {
        Activity home = Phone.launch();
        home.findViewById(R.id.button_df).performClick();
        DfPayDetailActivity bill = Phone.next(home, DfPayDetailActivity.class).setup().get();
        // Runs the work posted to the main looper, so the screen's content is filled in before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        return bill;
    }

    private static void click(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views by their text, so the links are reached without their ids; the first match
        // is clicked.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void showsTheBillAndItsPayments() throws Exception {
        DfPayDetailActivity bill = open();
        assertTrue(Phone.texts(bill.findViewById(android.R.id.content)).containsAll(
                Arrays.asList("李明", "江苏省南通市", "35.00", "12.50", "22.50")));

        bill.findViewById(R.id.RelativeLayout01).performClick();
        // The first payment choice takes no payment; it only shows a toast containing 未付款.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("未付款"));
        bill.findViewById(R.id.RelativeLayout03).performClick();
        assertEquals("银联卡支付！", ShadowToast.getTextOfLatestToast());
        bill.findViewById(R.id.RelativeLayout04).performClick();
        assertEquals("市民卡支付！", ShadowToast.getTextOfLatestToast());

        click(bill, "首页");
        Phone.next(bill, MainActivity.class);
        click(bill, "返回");
        assertTrue(bill.isFinishing());
    }

    @Test
    public void checkingARowAddsItsAmount() throws Exception {
        DfPayDetailActivity bill = open();
        ListView rows = bill.listView_paydetail;
        View first = rows.getChildAt(0);
        assertEquals(Arrays.asList("2026-11-01", "12", "12.50", "0.00", "12.50"), Phone.texts(first).subList(1, 6));
        first.findViewById(R.id.CheckBox01).performClick();
        // 35.00 plus the row's 12.50 gives 47.5; the total text has no fixed two decimals.
        assertEquals("47.5", bill.TextView_zjje.getText().toString());
        // Binding position 1 into the first row's view must show it unticked, and binding position
        // 0 again must restore the tick, so the checked state is kept per position.
        CheckBox box = rows.getAdapter().getView(1, first, rows).findViewById(R.id.CheckBox01);
        assertFalse(box.isChecked());
        rows.getAdapter().getView(0, first, rows);
        assertTrue(box.isChecked());
        first.findViewById(R.id.CheckBox01).performClick();
        // Unticking subtracts the 12.50 again, back to 35.0.
        assertEquals("35.0", bill.TextView_zjje.getText().toString());
    }
}
