// Stand-in for Alipay's PayTask (a billing service, not rebuilt here): every payment comes back
// unpaid, cancelled, unless a test's own call to payForTest makes it answer as paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static boolean paid;

    public static void payForTest(boolean isPaid) {
        paid = isPaid;
    }

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", paid ? "9000" : "6001");
        answer.put("result", paid ? "" : "用户中途取消");
        answer.put("memo", paid ? "" : "用户中途取消");
        return answer;
    }
}
