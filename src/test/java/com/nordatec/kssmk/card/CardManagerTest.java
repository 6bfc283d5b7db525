package com.nordatec.kssmk.card;

import android.content.res.Resources;

import com.nordatec.kssmk.card.message.MsgOpt;
import com.nordatec.ntsmk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.Card;
import standin.RechargeHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CardManagerTest {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /**
     * Every test card shares this serial and date pair. loadye shows the last 16 digits of the
     * serial, and the dates as 2024.01.31-2034.01.31.
     */
    private Card card(byte[][] kind, int balance) {
        return new Card(kind, "00003100000012345678", "2024013120340131", balance);
    }

    /**
     * Flattens each log row into date and time, type and amount, so whole rows compare as strings.
     */
    static List<String> rows(List<HashMap<String, String>> log) {
        List<String> rows = new ArrayList<>();
        for (HashMap<String, String> row : log) {
            rows.add(row.get("rq") + row.get("jylx") + row.get("jyje"));
        }
        return rows;
    }

    @Test
    public void readsBalanceAndInfo() {
        // A DF_3F01 card and a PSE_AID card give different name strings, and a card selecting
        // neither gives null. A balance of 10000 fen reads as 100.00元.
        assertEquals(Arrays.asList("3100000012345678", "2024.01.31-2034.01.31", "100.00元",
                res.getString(R.string.name_ks)), CardManager.loadye(card(Card.DF_3F01, 10000).tap(), res));
        assertEquals(Arrays.asList("3100000012345678", "2024.01.31-2034.01.31", "25.00元",
                res.getString(R.string.name_cac)), CardManager.loadye(card(Card.PSE_AID, 2500).tap(), res));
        assertNull(CardManager.loadye(card(Card.OTHER, 0).tap(), res));
    }

    @Test
    public void mergesTheLogsNewestFirst() {
        // Records go into sfi 0x18, 0x10 and 0x1A out of date order. The expected list sorts them
        // by date, newest first, and leaves out the type 0x00 record with amount 0.
        Card card = card(Card.DF_3F01, 10000)
                .log(0x18, 0x06, 1000, "20260101", "080000")
                .log(0x18, 0x00, 0, "20260401", "000000")
                .log(0x10, 0x09, 250, "20260301", "093000")
                .log(0x1A, 0x02, 5000, "20260201", "100000");
        List<String> expected = Arrays.asList("2026-03-01 09:30 复合消费2.50元",
                "2026-02-01 10:00 充值50.00元", "2026-01-01 08:00 消费10.00元");
        assertEquals(expected, rows(CardManager.loadjl(card.tap(), res)));
        // The same result is required when the card refuses to read all records at once, so loadjl
        // must still obtain every record.
        card.readAll = false;
        assertEquals(expected, rows(CardManager.loadjl(card.tap(), res)));
    }

    @Test
    public void spendsFromTheCard() throws Exception {
        MsgOpt.dsName = "127.0.0.1";
        Card card = card(Card.DF_3F01, 10000);
        try (RechargeHost host = RechargeHost.start()) {
            // Spending 1000 fen must return this text and bring the balance from 100.00 down to
            // 90.00.
            assertEquals("充值成功，请拿开卡片！", CardManager.spend(card.tap(), res, "1000"));
        }
        assertEquals("90.00元", CardManager.loadye(card.tap(), res).get(2));
        // substring(17) drops the "yyyy-MM-dd HH:mm " prefix, so only type and amount are
        // compared.
        assertEquals("消费10.00元", rows(CardManager.loadjl(card.tap(), res)).get(0).substring(17));
    }

    @Test
    public void aSpendThatFailsGivesNull() throws Exception {
        MsgOpt.dsName = "127.0.0.1";
        Card card = card(Card.DF_3F01, 10000);
        // 20000 exceeds the 10000 balance, so the card refuses the purchase before any host is
        // needed.
        assertNull(CardManager.spend(card.tap(), res, "20000"));
        try (RechargeHost host = RechargeHost.start()) {
            host.wrongMac = true;
            assertNull(CardManager.spend(card.tap(), res, "1000"));
        }
        card.infoReadable = false;
        // An unreadable file 0x15 also gives null. The 100.00 read afterwards shows that none of
        // the three attempts debited the card.
        assertNull(CardManager.spend(card.tap(), res, "1000"));
        card.infoReadable = true;
        assertEquals("100.00元", CardManager.loadye(card.tap(), res).get(2));
    }
}
