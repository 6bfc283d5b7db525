/*
 * Entry points for reading and transacting with PBOC-style cards over IsoDep. Each opens a Tag,
 * runs KunshanCPU, falls back to Unknow for the two read paths, and then closes the tag. Helpers
 * shared by the subclasses parse the file-21 info, the balance and 23-byte log records. serl,
 * date, name and cash are static, so a load writes class-wide values that loadye reads afterwards.
 * credit and spend return the string built by toString, or null.
 */
package com.nordatec.kssmk.card.pboc;

import android.content.res.Resources;
import android.nfc.tech.IsoDep;

import com.nordatec.kssmk.card.CardManager;
import com.nordatec.kssmk.card.tech.Iso7816.Response;
import com.nordatec.kssmk.card.tech.Iso7816.Tag;
import com.nordatec.kssmk.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * PBOC card
 */
public class PbocCard {

    protected String id;
    protected byte[] rescode;
    protected String count;
    protected String ran;
    protected String mac1;
    protected String strrandom;
    protected String log;
    protected String version;
    protected List<HashMap<String, String>> jyjlList;
    /**
     * Static, so every instance and call shares them and the last card parsed sets them.
     */
    protected static String serl, date, name, cash;

    protected static final int SFI_EXTRA = 21;
    protected static final int SFI_LOG   = 24;
    protected static final int SFI_YDLOG = 16;
    protected static final int SFI_CZLOG = 26;
    /**
     * Caps the record-by-record fallback in readLog at records 1..10.
     */
    protected static final int MAX_LOG   = 10;

    protected static final byte[] DFI_MF     = new byte[]{0x3F, 0x00};
    protected static final byte[] DFI_EP     = new byte[]{  0x3F, 0x01};
    protected static final byte   TRANS_CREDIT = 0x02;
    protected static final byte   TRANS_CSU = 0x06;
    protected static final byte   TRANS_CSU_CPX = 0x09;
    protected static final byte[] TER_NUM = new byte[]{0x41, 0x42, '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
    protected static final byte[] DFN_PSE = new byte[]{'1', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1'};
    protected static final byte[] DFN_PXX = new byte[]{'P'};


    /**
     * The list is built from the static fields after the tag is closed, in the order serial,
     * validity, balance and name. If neither loader returns a card, the list is thrown away and
     * null is returned.
     */
    public static List<String> loadye(IsoDep tech, Resources res) {
        Tag tag = new Tag(tech);
        tag.connect();
        PbocCard card = KunshanCPU.loadye(tag, res);
        if(card == null) {
            card=Unknow.load(tag,res);
        }
        tag.close();
        List<String> itemList=new ArrayList<>();
        itemList.add(serl);//卡序列号
        itemList.add(date);//卡有效期
        itemList.add(cash);//卡余额
        itemList.add(name);//卡名称
        if(card==null){
            itemList=null;
        }
        return itemList;
    }
    public static List<HashMap<String,String>> loadjl(IsoDep tech, Resources res) {
        Tag tag = new Tag(tech);
        tag.connect();
        PbocCard card = KunshanCPU.load(tag, res);
        if(card == null) {
            card=Unknow.load(tag,res);
        }
        tag.close();
        if(card!=null){
            return card.jyjlList;
        }
        return null;
    }

    protected PbocCard(Tag tag) {
        id = tag.getID().toString();
    }

    /**
     * CPU, or other standard card
     */
    protected void parseInfo(Response data, int dec, boolean bigEndian) {
        if(!data.isOkey() || data.size() < 30) {
            count = date = version = serl = null;
            return;
        }
        byte[] d = data.getBytes();
        // For dec 1..10, both branches take dec bytes ending at offset 19 and print them in
        // decimal; for example, dec 4 with bigEndian false reads bytes 16..19 through Util.toInt.
        // Any other dec gives the hex of bytes 12..19.
        if(dec >= 1 && dec <= 10) {
            long i = bigEndian ? Util.toIntR(d, 19, dec) : (Util.toInt(d, 20 - dec, dec));
            // The mask keeps the low 32 bits as unsigned, so a value of -1 prints as 4294967295.
            serl = String.format("%d", (i & 0xFFFFFFFFL));
        } else {
            serl = Util.toHexString(d, 12, 8);
        }
        date = String.format("%02X%02X.%02X.%02X-%02X%02X.%02X.%02X",
                d[20], d[21], d[22], d[23],d[24], d[25], d[26], d[27]);
    }

    /**
     * Cuts the response into consecutive 23-byte records and drops any shorter tail. For 50 bytes,
     * N is 27, so slices start at 0 and 23 and the last 4 bytes are dropped. It returns false when
     * the response failed or is under 23 bytes, which readLog uses to stop.
     */
    protected static boolean addLog(Response response, ArrayList<byte[]> list) {
        if(response.isOkey()) {
            byte[] r = response.getBytes();
            int n,m;
            int N = r.length-23;
            if(N >= 0) {
                for(n=0; n<=N; n=m) {
                    list.add(Arrays.copyOfRange(r, n, (m=n+23)));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Tries a single readRecord(sfi) first. If that fails, it reads records 1..MAX_LOG one by one
     * and stops at the first failure.
     */
    protected static ArrayList<byte[]> readLog(Tag tag, int sfi){
        ArrayList<byte[]> ret = new ArrayList<>(MAX_LOG);
        Response rsp = tag.readRecord(sfi);
        if(rsp.isOkey()) {
            addLog(rsp, ret);
        } else  {
            for(int i = 1; i <= MAX_LOG; ++i) {
                if(!addLog(tag.readRecord(sfi, i), ret)) {
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Records whose amount in bytes 5..8 is negative are skipped.
     */
    protected void parseLog(ArrayList<byte[]> ...in) {
        StringBuilder r = new StringBuilder();
        List<HashMap<String, String>> list=new ArrayList<>();
        for(ArrayList<byte[]> log : in) {
            if(log != null) {
                for(byte[] v : log) {
                    int cash = Util.toInt(v, 5, 4);
                    if(cash >= 0) {
                        // The format has six fields, so the seventh argument, v[22], is not
                        // printed.
                        String rq=String.format("%02X%02X-%02X-%02X %02X:%02X ", v[16], v[17], v[18], v[19], v[20], v[21], v[22]);
                        String jylx="";
                        if(v[9]==TRANS_CSU){
                            jylx="消费";
                        }
                        else if(v[9]==TRANS_CSU_CPX){
                            jylx="复合消费";
                        }
                        else if(v[9]==TRANS_CREDIT){
                            jylx="充值";
                        }
                        else if(v[9]==0x00){
                            jylx="初始化";
                        }
                        // Amounts are in hundredths: 150 becomes 1.5 before formatting.
                        String jyje=Util.toAmountString(cash / 100f)+"元";
                        HashMap<String, String> m=new HashMap<>();
                        m.put("rq",rq);
                        m.put("jylx",jylx);
                        m.put("jyje",jyje);
                        list.add(m);
                    }
                }
            }
        }
        log = r.toString();
        jyjlList=list;
    }

    protected void parseBalance(Response data) {
        if(!data.isOkey() || data.size() < 4) {
            cash = null;
            return;
        }
        int n = Util.toInt(data.getBytes(), 0, 4);
        // Subtracting 0x80000000 in int arithmetic flips the top bit: 0x80000064 (-2147483548)
        // becomes 100, shown as 1.00 yuan.
        if(n > 100000 || n < -100000) {
            n -= 0x80000000;
        }
        cash = Util.toAmountString(n / 100f) + "元";
    }

    protected String formatInfo(Resources res) {
        return serl;
    }
    protected String toString(Resources res) {
        String info = formatInfo(res);
        return CardManager.buildResult(info);
    }

    /**
     * No fallback card type: only KunshanCPU is tried, and the tag is closed whether or not it
     * succeeds.
     */
    public static Object credit(IsoDep isodep,Resources res,String mon){
        Tag tag=new Tag(isodep);
        tag.connect();
        PbocCard card=KunshanCPU.credit(tag,res,mon);
        tag.close();
        if(card!=null){
            return card.toString(res);
        }else{
            return null;
        }
    };
    public static Object spend(IsoDep isodep,Resources res,String mon){
        Tag tag=new Tag(isodep);
        tag.connect();
        PbocCard card=KunshanCPU.spend(tag,res,mon);
        tag.close();
        if(card != null){
            return card.toString(res);
        }else{
            return null;
        }
    };


}
