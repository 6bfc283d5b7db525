/*
 * Fallback loader for cards that accept selection by the name 1PAY.SYS.DDF01 and then by DFN_SRV,
 * returning null otherwise. It reads file 21, the balance, and logs from SFI 0x18 (24), then fills
 * the shared static fields through the PbocCard parsers.
 */
package com.nordatec.kssmk.card.pboc;

import android.content.res.Resources;

import com.nordatec.kssmk.card.tech.Iso7816.Response;
import com.nordatec.kssmk.card.tech.Iso7816.Tag;
import com.nordatec.ntsmk.R;

import java.util.ArrayList;

final class Unknow extends PbocCard {

    private static final int SFI_LOG = 0x18;
    private static final byte[] DFN_SRV = new byte[]{(byte)0xA0, 0, 0, 0, 0x03, (byte)0x86, (byte)0x98, 7, 1};

    private Unknow(Tag tag, Resources res) {
        super(tag);
        // name is static, so this overwrites the card name that loadye reports.
        name = res.getString(R.string.name_cac);
    }


    static final Unknow load(Tag tag, Resources res) {
        if(!tag.selectByName(DFN_PSE).isOkey() || !tag.selectByName(DFN_SRV).isOkey()) {
            return null;
        }
        Response INFO = tag.readBinary(SFI_EXTRA);
        Response CASH = tag.getBalance(true);
        ArrayList<byte[]> LOG = readLog(tag, SFI_LOG);


        Unknow cpu = new Unknow(tag, res);
        cpu.parseBalance(CASH);
        // dec 11 is outside 1..10, so the serial is bytes 12..19 in hex.
        cpu.parseInfo(INFO, 11, false);
        cpu.parseLog(LOG);
        return cpu;

    }
}
