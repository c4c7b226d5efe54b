/*
 * Holds one purchasable item's sku, display strings and price, and formats them for the payment
 * screens. When name, label or description are empty, they are filled from string resources chosen
 * by sku and then kept in the fields. Price text comes either from the platform-read priceString
 * or from priceAmount in hundredths, prefixed with the unit from SPayController.
 * getMainSalesString merges description, price and rate into a template, and makePayment wraps the
 * item in an SPayment.
 */
package com.velsadex.slib.business;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;

import java.util.Locale;

public class SShopItem {
    private static final String TAG = "SShopItem";
    static final boolean DEBUG = false;

    public static final String SKU_DONATION_A = "DONATIONA";
    public static final String SKU_DONATION_B = "DONATIONB";
    public static final String SKU_WEEK_MEMBER = "WEEKMEMBER";
    public static final String SKU_MONTHLY_MEMBER = "MONTHLYMEMBER";
    public static final String SKU_ANNUAL_MEMBER = "ANNUALMEMBER";

    public int id;
    public String sku;
    public String name;
    public String desc;
    public String label;
    public long priceAmount = 0;
    public String priceUnit;
    //price rate for normal member rate, rate 80 for 80%, rate 100 for no
    public int priceRate = 100;
    /*
      When set and priceString is not empty, priceString (read from the platform)
      is shown instead of the price built from priceAmount.
     */
    public boolean needReadPlatformPrice;
    public String priceString = "";

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Resets to the same defaults as the field initializers, except that the text fields become
     * empty strings rather than null.
     */
    public void clear() {
        id = 0;
        sku = "";
        name = "";
        desc = "";
        label = "";
        priceAmount = 0;
        priceUnit = "";
        priceRate = 100;
        needReadPlatformPrice = false;
        priceString = "";
    }

    /**
     * Field-by-field copy; a null source leaves this item unchanged.
     */
    public void copy(SShopItem shopItem) {
        if (shopItem == null) {
            return;
        }
        this.id = shopItem.id;
        this.sku = shopItem.sku;
        this.name = shopItem.name;
        this.desc = shopItem.desc;
        this.label = shopItem.label;
        this.priceAmount = shopItem.priceAmount;
        this.priceUnit = shopItem.priceUnit;
        this.priceRate = shopItem.priceRate;
        this.needReadPlatformPrice = shopItem.needReadPlatformPrice;
        this.priceString = shopItem.priceString;
    }

    /**
     * Resolves the description once and caches it in desc, so later calls skip the lookup. A null
     * context returns an empty string without caching. sku must be non-null here, because a switch
     * on a null String throws.
     */
    public String getDescString(Context context) {
        if ((desc == null) || desc.isEmpty()) {
            if (context == null) {
                return "";
            }
            // Skus other than the three member ones cache an empty description.
            switch (sku) {
                case SKU_ANNUAL_MEMBER:
                    desc = context.getString(R.string.slib_pay_annual_member_desc);
                    break;
                case SKU_MONTHLY_MEMBER:
                    desc = context.getString(R.string.slib_pay_monthly_member_desc);
                    break;
                case SKU_WEEK_MEMBER:
                    desc = context.getString(R.string.slib_pay_week_trial_member);
                    break;
                default:
                    desc = "";
                    break;
            }
        }
        return desc;
    }

    /**
     * Follows the same lazy lookup and caching as getDescString, but uses short period words.
     */
    public String getLabelString(Context context) {
        if ((label == null) || label.isEmpty()) {
            if (context == null) {
                return "";
            }
            switch (sku) {
                case SKU_ANNUAL_MEMBER:
                    label = context.getString(R.string.slib_year);
                    break;
                case SKU_MONTHLY_MEMBER:
                    label = context.getString(R.string.slib_month);
                    break;
                case SKU_WEEK_MEMBER:
                    label = context.getString(R.string.slib_week);
                    break;
                default:
                    label = "";
                    break;
            }
        }
        return label;
    }

    /**
     * Follows the same lazy lookup and caching as getDescString, but uses the full product names.
     */
    public String getNameString(Context context) {
        if ((name == null) || name.isEmpty()) {
            if (context == null) {
                return "";
            }
            switch (sku) {
                case SKU_ANNUAL_MEMBER:
                    name = context.getString(R.string.slib_pay_annual_member);
                    break;
                case SKU_MONTHLY_MEMBER:
                    name = context.getString(R.string.slib_pay_monthly_member);
                    break;
                case SKU_WEEK_MEMBER:
                    name = context.getString(R.string.slib_pay_week_trial_member);
                    break;
                default:
                    name = "";
                    break;
            }
        }
        return name;
    }

    /**
     * The platform string wins whenever isUsePriceString holds; otherwise priceAmount is
     * formatted.
     */
    public String getPriceAmountString(boolean withUnit) {
        if (isUsePriceString()) {
            return priceString;
        } else {
            return getPriceAmountString(priceAmount, withUnit);
        }
    }

    /**
     * Produces rate text only for 1..99. In a zh locale, 80 becomes 8 and 85 stays 85; in other
     * locales the discount is shown, so 80 becomes 20. A rate of 100 or outside the range gives an
     * empty string.
     */
    public String getRateString() {
        String rate = "";
        int pr = priceRate;
        if ((pr > 0) && (pr < 100)) {
            if (SAppInfo.getLang().startsWith("zh")) {
                if ((pr % 10) == 0) {
                    pr = pr / 10;
                }
            } else {
                pr = 100 - pr;
            }
            rate = "" + pr;
        }
        return rate;
    }

    /**
     * An item counts as empty without a positive id or a non-empty sku.
     */
    public boolean isEmpty() {
        return (id <= 0) || (sku == null) || sku.isEmpty();
    }

    public boolean isUsePriceString() {
        return needReadPlatformPrice && (priceString != null) && !priceString.isEmpty();
    }

    public SPayment makePayment() {
        SPayment payment = new SPayment();
        payment.setShopItem(this);
        return payment;
    }

    /**
     * Treats amount as hundredths and trims trailing zeros: 2000 gives 20.00 and then 20, 1990
     * gives 19.90 and then 19.9, and 1999 stays 19.99.
     */
    public static String getPriceAmountString(long amount, boolean withUnit) {
        // The default locale may use a comma as the decimal separator; the trimming only looks at
        // trailing characters, so it works either way.
        String res = String.format(Locale.getDefault(), "%.2f", ((double)amount / 100));
        if (res.endsWith("00")) {
            int len = res.length();
            // Cutting three characters removes the separator together with 00; 0 gives 0.00 and
            // then 0.
            if (len > 3) {
                res = res.substring(0, len - 3);
            }
        } else if (res.endsWith("0")) {
            res = res.substring(0, res.length() - 1);
        }
        if (withUnit) {
            return SPayController.getInstance().paymentUnit() + res;
        } else {
            return res;
        }
    }

    /**
     * Fills the template's VV with the description, XX with the price including unit, and RR with
     * the rate.
     */
    public String getMainSalesString(Context context) {
        if (context == null) {
            return "";
        }

        int textResId;
        String rateStr;
        // A null sku or the week sku uses the week template and overwrites desc with an empty
        // string, so no description or rate is shown.
        if ((sku == null) || sku.equals(SShopItem.SKU_WEEK_MEMBER)) {
            textResId = R.string.slib_ad_dlg_week_member;
            desc = "";
            rateStr = "";
        } else {
            textResId = R.string.slib_ad_dlg_vip_member;
            desc = getDescString(context);
            rateStr = getRateString();
        }
        String res = context.getString(textResId);
        res = res.replace("VV", desc);
        String priceStr = getPriceAmountString(true);
        res = res.replace("XX", priceStr);
        return res.replace("RR", rateStr);
    }
}
