package com.nordatec.kssmk.card;

import android.content.IntentFilter;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Parcelable;

import com.nordatec.kssmk.card.pboc.PbocCard;

import java.util.HashMap;
import java.util.List;

/**
 * @ClassName: CardManager
 * @Description: 卡片管理器</br> 用法：静态调用
 */
public final class CardManager {

    /** 调试辅助 */
    private static final String TAG_ASSIST = "[CardManager]-";

    /**
     * A string array of tech lists, passing to enableForegroundDispatch
     */
    public static String[][] TECHLISTS;

    /**
     * Intent filters, passing to enableForegroundDispatch
     */
    public static  IntentFilter[] FILTERS;

    static {
        // If building these arrays throws, the exception is ignored and both fields stay null.
        try {
            // Each inner array is one alternative, so a tag supporting any one of IsoDep, NfcV or
            // NfcF matches.
            TECHLISTS = new String[][] { new String[] { IsoDep.class.getName() },
                    new String[] { NfcV.class.getName() },
                    new String[] { NfcF.class.getName() } };
            FILTERS = new IntentFilter[] {
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*") };
        } catch (Exception e) {
        }

    }

    /**
     * @param resultCode 充值结果  非null成功  null失败
     * @return 充值结果
     * @Description: 充值结果解析
     */
    public static String buildResult(String resultCode) {
        StringBuilder s = new StringBuilder();
        // Only null means failure; any non-null code, even an empty one, reports success.
        if (resultCode != null) {
            s.append("充值成功，请拿开卡片！");
        }else{
            s.append("充值失败，热线电话：XXXX-XXXXXXX");
        }
        return s.toString();
    }
    /**
     * @param parcelable
     * @param res
     * @return 读取结果，非IsoDep卡片返回null
     * @Description: 读取卡片余额
     */
    public static List<String> loadye(Parcelable parcelable, Resources res) {

        // parcelable must be a Tag or this cast throws ClassCastException. IsoDep.get returns null
        // for tags without IsoDep, hence the null result.
        Tag tag = (Tag) parcelable;
        IsoDep nfc = IsoDep.get(tag);
        if (nfc != null) {
            return PbocCard.loadye(nfc, res);
        } else {
            return null;
        }
    }

    /**
     * @param parcelable
     * @param res
     * @return 交易记录，非IsoDep卡片返回null
     * @Description: 加载卡交易记录
     */

    public static List<HashMap<String, String>> loadjl(Parcelable parcelable, Resources res) {

        Tag tag = (Tag) parcelable;
        IsoDep nfc = IsoDep.get(tag);
        if (nfc != null) {
            return PbocCard.loadjl(nfc, res);
        } else {
            return null;
        }
    }


    /**
     * @param parcelable
     * @param res
     * @param mon0x
     * @return 加值结果，非IsoDep卡片返回null
     * @Description: 卡片加值
     */

    public static Object credit(Parcelable parcelable, Resources res, String mon0x) {

        // mon0x is passed unchanged to PbocCard.credit.
        Tag tag = (Tag) parcelable;
        IsoDep nfc = IsoDep.get(tag);
        if (nfc != null) {
            return PbocCard.credit(nfc, res, mon0x);
        } else {
            return null;
        }
    }

    /**
     * @param parcelable
     * @param res
     * @param mon0x
     * @return 交易结果，非IsoDep卡片返回null
     * @Description: 卡片消费
     */

    public static Object spend(Parcelable parcelable, Resources res, String mon0x) {

        Tag tag = (Tag) parcelable;
        IsoDep nfc = IsoDep.get(tag);
        if (nfc != null) {
            return PbocCard.spend(nfc, res, mon0x);
        } else {
            return null;
        }
    }
}
