/*
 * Stand-in for the UnionPay SDK's payment screen. Payment is billing and is not rebuilt here: the
 * screen answers unpaid (pay_result "cancel") unless a test's own call to answer() set the outcome.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UPPayActivity extends Activity {

    private static String sPayResult = "cancel";
    private static String sResultData;

    /** For tests only: the pay_result and result_data that the next payment screen answers. */
    public static void answer(String payResult, String resultData) {
        sPayResult = payResult;
        sResultData = resultData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("pay_result", sPayResult);
        data.putExtra("result_data", sResultData);
        setResult(RESULT_OK, data);
        finish();
    }
}
