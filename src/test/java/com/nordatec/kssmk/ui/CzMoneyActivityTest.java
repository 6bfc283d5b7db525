/*
 * Checks the amount screen. Its title follows the NFC state, and continuing without an amount is
 * refused. Ticking a second amount unticks the first, and the chosen amount goes on as dMoney in
 * fen. Without an adapter, the screen toasts and closes, unless it was launched with a tag from a
 * DF_3F01 card.
 */
package com.nordatec.kssmk.ui;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.CheckBox;

import com.nordatec.ntsmk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Card;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CzMoneyActivityTest {

    /**
     * The title is the app name, then two spaces, two dashes, two spaces and the NFC state string.
     */
    private String title(Activity screen, int nfcState) {
        return screen.getString(R.string.app_name) + "  --  " + screen.getString(nfcState);
    }

    @Test
    public void choosesOneAmountAndGoesOn() throws Exception {
        Phone.nfc(true);
        Activity home = Phone.launch();
        home.findViewById(R.id.button_cz).performClick();
        ActivityController<CzMoneyActivity> controller = Phone.next(home, CzMoneyActivity.class).setup();
        CzMoneyActivity screen = controller.get();
        // The adapter exists but is off, so the title shows the disabled state.
        assertEquals(title(screen, R.string.tip_nfc_disabled), screen.getTitle().toString());
        shadowOf(NfcAdapter.getDefaultAdapter(screen)).setEnabled(true);
        // Cycling pause and resume makes the screen read the now enabled NFC state again.
        controller.pause().resume();
        assertEquals(title(screen, R.string.tip_nfc_enabled), screen.getTitle().toString());

        screen.findViewById(R.id.RelativeLayout01).performClick();
        // With no amount chosen, the go-on control only toasts and starts nothing.
        assertEquals("请您选择充值金额~", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        CheckBox ten = screen.findViewById(R.id.checkBox_10);
        CheckBox fifty = screen.findViewById(R.id.checkBox_50);
        ten.performClick();
        fifty.performClick();
        // The checkboxes act as one choice: ticking 50 unticks 10.
        assertFalse(ten.isChecked());
        assertTrue(fifty.isChecked());
        screen.findViewById(R.id.RelativeLayout01).performClick();
        // 50 yuan goes on as the text "5000", in fen.
        assertEquals("5000", Phone.next(screen, CzActivity.class).getIntent().getStringExtra("dMoney"));

        screen.findViewById(R.id.wback).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutNfcItClosesUnlessACardIsRead() {
        // Leaves the phone without an NFC adapter.
        Phone.nfc(false);
        CzMoneyActivity screen = Robolectric.buildActivity(CzMoneyActivity.class).setup().get();
        assertEquals("您的卡没有NFC功能，不支持该充值功能的使用！", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(title(screen, R.string.tip_nfc_notfound), screen.getTitle().toString());

        Card card = new Card(Card.DF_3F01, "00003100000012345678", "2024013120340131", 10000);
        Intent tapped = new Intent().putExtra(NfcAdapter.EXTRA_TAG, card.tap());
        // Launched from a tap of a DF_3F01 card, the screen stays open even without NFC, while a
        // card of kind OTHER still closes it.
        assertFalse(Robolectric.buildActivity(CzMoneyActivity.class, tapped).setup().get().isFinishing());
        Intent unknown = new Intent().putExtra(NfcAdapter.EXTRA_TAG,
                new Card(Card.OTHER, "00003100000012345678", "2024013120340131", 0).tap());
        assertTrue(Robolectric.buildActivity(CzMoneyActivity.class, unknown).setup().get().isFinishing());
    }
}
