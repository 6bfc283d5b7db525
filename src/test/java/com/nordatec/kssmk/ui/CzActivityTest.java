/*
 * Drives the recharge flow as a user would: from the home screen into CzMoneyActivity, choosing 50
 * yuan, then into CzActivity. It delivers tapped cards as new intents and reads the tip text. A
 * success needs a RechargeHost running with MsgOpt.dsName at 127.0.0.1. Failures are checked for a
 * missing host, a wrong MAC, a timeout and a PSE_AID card, and each must leave the balance at
 * 100.00.
 */
package com.nordatec.kssmk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.nordatec.kssmk.card.CardManager;
import com.nordatec.kssmk.card.message.MsgOpt;
import com.nordatec.ntsmk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

import standin.Card;
import standin.Phone;
import standin.RechargeHost;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CzActivityTest {

    /** home, recharge screen, 50 yuan, next: the recharge screen waiting for a card */
    private ActivityController<CzActivity> chooseFifty() throws Exception {
        // Gives the phone an NFC adapter; without one, CzMoneyActivity finishes on start.
        Phone.nfc(true);
        Activity home = Phone.launch();
        home.findViewById(R.id.button_cz).performClick();
        CzMoneyActivity money = Phone.next(home, CzMoneyActivity.class).setup().get();
        money.findViewById(R.id.checkBox_50).performClick();
        // RelativeLayout01 is the go-on control; with the 50 box ticked, it starts CzActivity with
        // dMoney "5000".
        money.findViewById(R.id.RelativeLayout01).performClick();
        ActivityController<CzActivity> controller = Phone.next(money, CzActivity.class).setup();
        assertEquals("充值金额：50.00元", text(controller.get(), R.id.textView_money));
        return controller;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String tap(ActivityController<CzActivity> controller, Card card) {
        // Delivers the tag the way onNewIntent receives a real tap, then returns what CzActivity
        // wrote in the tip view.
        controller.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, card.tap()));
        return text(controller.get(), R.id.textView_tip);
    }

    @Test
    public void rechargesTheTappedCard() throws Exception {
        MsgOpt.dsName = "127.0.0.1";
        Card card = new Card(Card.DF_3F01, "00003100000012345678", "2024013120340131", 10000)
                .log(0x18, 0x06, 300, "20260101", "080000");
        ActivityController<CzActivity> controller = chooseFifty();
        try (RechargeHost host = RechargeHost.start()) {
            // A short host pause must not break the recharge; the failure test shows that a pause
            // of 3000 against a timeout of 1000 does.
            host.pause = 300;
            assertEquals("充值成功，请拿开卡片！", tap(controller, card));
        }
        Resources res = controller.get().getResources();
        // 100.00 plus 50.00 gives 150.00, and the newest log row must be the credit.
        assertEquals("150.00元", CardManager.loadye(card.tap(), res).get(2));
        HashMap<String, String> first = CardManager.loadjl(card.tap(), res).get(0);
        assertEquals("充值50.00元", first.get("jylx") + first.get("jyje"));
    }

    @Test
    public void failsWhenTheHostOrTheCardFails() throws Exception {
        MsgOpt.dsName = "127.0.0.1";
        Card card = new Card(Card.DF_3F01, "00003100000012345678", "2024013120340131", 10000);
        ActivityController<CzActivity> controller = chooseFifty();
        // No host is running yet, so the exchange fails and the hotline message appears.
        assertEquals("充值失败，热线电话：XXXX-XXXXXXX", tap(controller, card));
        try (RechargeHost host = RechargeHost.start()) {
            host.wrongMac = true;
            assertEquals("充值失败，热线电话：XXXX-XXXXXXX", tap(controller, card));
            host.wrongMac = false;
            // A pause of 3000 against a timeout of 1000 makes the exchange give up.
            host.pause = 3000;
            MsgOpt.timeout = 1000;
            assertEquals("充值失败，热线电话：XXXX-XXXXXXX", tap(controller, card));
        } finally {
            // MsgOpt.timeout is static, so it is restored even when an assertion fails; otherwise
            // later tests would run with the short timeout.
            MsgOpt.timeout = 100000;
        }
        // None of the three failures may have credited the card.
        assertEquals("100.00元", CardManager.loadye(card.tap(), controller.get().getResources()).get(2));
    }

    @Test
    public void refusesACardOfTheOtherKind() throws Exception {
        Card card = new Card(Card.PSE_AID, "00003100000012345678", "2024013120340131", 10000);
        ActivityController<CzActivity> controller = chooseFifty();
        // A PSE_AID card is refused for recharge and keeps its 100.00 balance.
        assertEquals("充值失败，热线电话：XXXX-XXXXXXX", tap(controller, card));
        assertEquals("100.00元", CardManager.loadye(card.tap(), controller.get().getResources()).get(2));
    }
}
