/*
 * Reads card data from, and runs top-ups and purchases on, a card whose files 3F00 and 3F01 can
 * both be selected. Each static entry point selects those files first and returns null if either
 * fails. loadye fills the shared static serial, validity and balance strings. load merges three
 * log files, then filters and sorts them. credit and spend send an init command to the card, pass
 * its reply fields to MsgOpt, check the response code and MAC in the returned string, then send
 * the completing card command.
 */
package com.nordatec.kssmk.card.pboc;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import com.nordatec.kssmk.card.message.Msg;
import com.nordatec.kssmk.card.message.MsgOpt;
import com.nordatec.kssmk.card.tech.Iso7816.Response;
import com.nordatec.kssmk.card.tech.Iso7816.Tag;
import com.nordatec.kssmk.util.Util;
import com.nordatec.ntsmk.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

final class KunshanCPU extends PbocCard {
    /**
     * Same value as the inherited SFI_EXTRA; every binary read in this class uses it.
     */
    private static final int SFI_EXTRA_CNT  = 21;


    private KunshanCPU(Tag tag, Resources res) {
        super(tag);
        name = res.getString(R.string.name_ks);
    }

    /**
     * Results land in the static serl, date and cash fields, not on the returned object, which is
     * how PbocCard.loadye reads them after this returns.
     */
    static final KunshanCPU loadye(Tag tag, Resources res) {
        if(!tag.selectByID(DFI_MF).isOkey() || !tag.selectByID(DFI_EP).isOkey()) {
            return null;
        }
        Response INFO = tag.readBinary(SFI_EXTRA_CNT);
        Response CNT=tag.readBinary(SFI_EXTRA_CNT);
        Response CASH = tag.getBalance(true);

        KunshanCPU cpu = new KunshanCPU(tag, res);
        cpu.parseBalance(CASH);
        cpu.parseInfo(INFO,CNT);
        return cpu;
    }
    /**
     * Each record is one 23-byte slice made by addLog; an unreadable file adds nothing, because
     * readLog never returns null.
     */
    static final KunshanCPU load(Tag tag, Resources res) {
        if(!tag.selectByID(DFI_MF).isOkey() || !tag.selectByID(DFI_EP).isOkey()) {
            return null;
        }
        ArrayList<byte[]> LOG = readLog(tag, SFI_LOG);
        ArrayList<byte[]> ydLOG = readLog(tag, SFI_YDLOG);
        ArrayList<byte[]> czLOG = readLog(tag, SFI_CZLOG);
        // Records are appended in the order SFI 24, 16, 26; since Collections.sort is stable, that
        // order survives only among records with equal sort keys.
        LOG.addAll(ydLOG);
        LOG.addAll(czLOG);
        LOG=dealArryList(LOG);
        KunshanCPU cpu = new KunshanCPU(tag, res);
        cpu.parseLog(LOG);
        return cpu;
    }
    /**
     * Drops records whose type byte 9 is zero, which parseLog would label as initialisation. It
     * then sorts the rest in descending order of the hex text of the seven bytes from offset 16,
     * which parseLog prints as date and time. For two keys that differ only in the last byte, 59
     * and 30, the record ending in 59 comes first.
     */
    private static ArrayList<byte[]> dealArryList(ArrayList<byte[]> list){
        ArrayList<byte[]> resultList=new ArrayList<>(30);
        for (int i = 0; i <list.size() ; i++) {
            byte[] tempbt = list.get(i);
            // Indexing byte 9 needs at least ten bytes, which the 23-byte records from addLog
            // give.
            if(tempbt[9]!=0){
                resultList.add(tempbt);
            }
        }
        Collections.sort(resultList, new Comparator<byte[]>() {
            @Override
            public int compare(byte[] lhs, byte[] rhs) {
               String str1= Util.toHexString(lhs,16,7);
                String str2= Util.toHexString(rhs,16,7);
                return str2.compareTo(str1);
            }
        });
        return resultList;
    }
    /**
     * Needs a successful response of at least 30 bytes because bytes up to offset 27 are read;
     * serl becomes the 16 hex digits of bytes 12..19, and date has the form XXXX.XX.XX-XXXX.XX.XX
     * from bytes 20..27.
     */
    private void parseInfo(Response info,Response cnt){
        if(!info.isOkey() || info.size() < 30) {
            serl = count = version = date = null;
            return;
        }
        byte[] d = info.getBytes();
        serl=Util.toHexString(d,12,8);
        date = String.format("%02X%02X.%02X.%02X-%02X%02X.%02X.%02X",
                d[20], d[21], d[22], d[23],d[24], d[25], d[26], d[27]);
        count = null;
    }
    /**
     * Replaces serl with the hex of the whole completion response, which toString later returns
     * through formatInfo.
     */
    private void parseInfo(Response pay){
        byte[] t= pay.getBytes();
        serl=Util.toHexString(t,0,t.length);
    }
    /**
     * Step order: read file 21 for card number kh, verify, credit init, MsgOpt.msgDeal, then
     * RunPay with the reply's date, time and MAC2.
     */
    static final PbocCard credit(Tag tag, Resources res,String mon){
        if(!tag.selectByID(DFI_MF).isOkey() || !tag.selectByID(DFI_EP).isOkey()) {
            return null;
        }
        Response INFO = tag.readBinary(SFI_EXTRA_CNT);

        if(!INFO.isOkey()){
            return null;
        }

        byte[] d = INFO.getBytes();
        String kh=Util.toHexString(d,12,8);
        // Exactly four bytes of the converted amount are sent, so the conversion must yield at
        // least four; the later Integer.parseInt throws NumberFormatException on a non-decimal
        // mon.
        String MON=Msg.dec2Hex(mon);
        byte[] MON1=Msg.hexStringToBytes(MON);

        Response macVerify = tag.verify();
        if(!macVerify.isOkey()){
            return null;
        }
        Response COD=tag.RunCreditInit(MON1[0],MON1[1],MON1[2],MON1[3]);
        if(COD.isOkey()) {
            KunshanCPU cpu = new KunshanCPU(tag, res);
            byte[] c = COD.getBytes();
            // Offsets in the RunCreditInit response: 0..3 balance before, 4..5 authorisation, 6
            // and 7 single bytes, 8..11 random number, 12..15 MAC1.
            String random = Util.toHexString(c,8,4);//随机数
            String mac1 = Util.toHexString(c,12,4);//mac1
            String kjsq = Util.toHexString(c,4,2);//授权
            int jyqje = Util.toInt(c, 0, 4);//交易前金额
            int mon1 = Integer.parseInt(mon);//交易金额
            String mybbh = Util.toHexString(c,6,1);
            String sfbs = Util.toHexString(c,7,1);
            MsgOpt opt=new MsgOpt();
            String tips=opt.msgDeal(kjsq,jyqje,mon1,kh,random,mac1,mybbh,sfbs);
            // A reply shorter than 106 characters (none, or cut off) aborts; so does a response code,
            // characters 68..71 of the reply, other than "0000".
            if(tips.length()<106){
                return null;
            }
            String responsecode=tips.substring(68,72);
            if(!responsecode.equals("0000")){
                return null;
            }
            // Characters 80..89 hold a date as four-digit year, month and day separated by
            // slashes, and 90..97 hold a time as HH:mm:ss. Joined, they become eight and six hex
            // digits, which hexStringToBytes turns into the four RQ bytes and the three SJ bytes.
            String jyrq=tips.substring(80,90);
            String jysj=tips.substring(90,98);
            String[] ary1=jyrq.split("\\/");
            String[] ary2=jysj.split("\\:");
            String zjjyrq1 = ary1[0]+ary1[1]+ary1[2];
            String zjjysj1 = ary2[0]+ary2[1]+ary2[2];
            byte[] RQ=Msg.hexStringToBytes(zjjyrq1);
            byte[] SJ=Msg.hexStringToBytes(zjjysj1);
            //要验证的mac2
            byte[] MAC2=Msg.hexStringToBytes(tips.substring(98,106));
            Response Pay=tag.RunPay(RQ[0],RQ[1],RQ[2],RQ[3],SJ[0],SJ[1],SJ[2],MAC2[0],MAC2[1],MAC2[2],MAC2[3]);
            if(!Pay.isOkey()){
                return null;
            }
            // The length check above keeps every substring, up to index 106, in range.
            cpu.parseInfo(Pay);
            return cpu ;
        }
        return null;
    }

    @SuppressLint("SimpleDateFormat")
    static final PbocCard spend(Tag tag, Resources res,String mon){
        if(!tag.selectByID(DFI_MF).isOkey() || !tag.selectByID(DFI_EP).isOkey()) {
            return null;
        }
        Response INFO = tag.readBinary(SFI_EXTRA_CNT);
        if(!INFO.isOkey()){
            return null;
        }
        byte[] d = INFO.getBytes();
        String kh=Util.toHexString(d,12,8);
        String MON=Msg.dec2Hex(mon);
        byte[] MON1=Msg.hexStringToBytes(MON);
        Response COD=tag.RunSpendInit(MON1[0],MON1[1],MON1[2],MON1[3]);
        if(COD.isOkey()) {
            KunshanCPU cpu = new KunshanCPU(tag, res);
            byte[] c = COD.getBytes();
            //金额
            int jyqje = Util.toInt(c, 0, 4);//交易前金额
            //授权
            String kjsq = Util.toHexString(c,4,2);
            // The spend init response puts its single bytes at offsets 9 and 10 and the random
            // number at 11..14, not at credit's 6, 7 and 8..11.
            String mybbh = Util.toHexString(c,9,1);
            String sfbs = Util.toHexString(c,10,1);
            String random = Util.toHexString(c,11,4);//随机数
            int mon1 = Integer.parseInt(mon);//交易金额
            MsgOpt opt=new MsgOpt();
            String tips=opt.msgsend(kjsq,jyqje,mon1,kh,random,mybbh,sfbs);
            if(tips.length()<106){
                return null;
            }
            String responsecode=tips.substring(68,72);
            if(!responsecode.equals("0000")){
                return null;
            }
            SimpleDateFormat rq=new SimpleDateFormat("yyyy/MM/dd");
            SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
            String jyrq=rq.format(new Date());
            String jysj=formatTime.format(new Date());
            String[] ary1=jyrq.split("\\/");
            String[] ary2=jysj.split("\\:");
            String zjjyrq1 = ary1[0]+ary1[1]+ary1[2];
            String zjjysj1 = ary2[0]+ary2[1]+ary2[2];
            byte[] RQ=Msg.hexStringToBytes(zjjyrq1);
            byte[] SJ=Msg.hexStringToBytes(zjjysj1);
            //要验证的mac1
            byte[] MAC1=Msg.hexStringToBytes(tips.substring(98,106));
            // Sent in the same byte order as RunPay in credit: date, time, then the four MAC bytes
            // from reply characters 98..105.
            Response Pay=tag.RunSpend(RQ[0],RQ[1],RQ[2],RQ[3],SJ[0],SJ[1],SJ[2],MAC1[0],MAC1[1],MAC1[2],MAC1[3]);
            if(!Pay.isOkey()){
                return null;
            }
            cpu.parseInfo(Pay);
            return cpu;
        }
        return null;
    }
}
