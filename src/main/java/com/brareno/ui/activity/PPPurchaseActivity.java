/*
 * Checks a purchase against the server's pay limit before handing off to a store-specific input
 * screen. onCreate reads the in-app id, first-pay flag, payload and optional ci data from the
 * intent, then queries the limit with or without ci. A pass stores the product type, and
 * showPurchaseView starts the input activity chosen by the configured PG before this activity
 * finishes. Each refusal or error is reported through JSONManager with an error code, and the
 * activity finishes. Without ci, a required certification opens PPMemberApprove for a result, and
 * onActivityResult queries the limit a second time.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PayLimitResult;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.YN;
import com.brareno.ui.activity.login.PPMemberApprove;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

public class PPPurchaseActivity extends PPBaseActivity {
    /**
     * These defaults are replaced in onCreate by the intent extras, which are null when an extra
     * is missing.
     */
    private String               storeInAppId = "";
    /**
     * Set from the pay-limit result just before showPurchaseView forwards it as PRODUCT_TYPE.
     */
    private String               productType  = "";
    private String               userPayload  = "";
    private boolean              isFirstPay;
    /**
     * Request code for PPMemberApprove, matched in onActivityResult.
     */
    public static final int      REQUIRE_MEMBER_CONFIRM = 1;

    /**
     * Checks the result in order: certification required, then whether payment is possible, then
     * the first-pay rule. A first-pay request fails with API_ERR_PAY_NOT_FIRST when the server
     * says the user is not first-pay. A refused payment reports the limit and remaining amounts,
     * and a request error is reported as an internal server error. Every branch except
     * certification either finishes or hands off.
     */
    private void onPaylimit(final String storeInAppId, final boolean isFirstPay) {
        PPCore.getInstance().getPayLimit(new ApiCallbackAdapter<PayLimitResult>() {
            @Override
            public void onError(Throwable e) {
                PPLog.d("pplus_iap", "PayLimitRequest onError... :" + e);
                long current = System.currentTimeMillis(); 
                JSONManager.invokeOnPurchaseFail(storeInAppId, current, new MarketFailException(ErrorCode.API_ERR_PAY_PPSVR_INTERNAL_ERROR));
                finish();
            }

            @Override
            public void onSuccess(PayLimitResult result) {
                PPLog.d("pplus_iap", " Recv Result : " + result.toString());

                if(result.isRequireCert() == YN.Y){
                    PPLog.d("pplus_iap", "Require member approve...");
                    // The activity stays open while approval runs; the outcome arrives in
                    // onActivityResult with REQUIRE_MEMBER_CONFIRM.
                    Activity act = PPPurchaseActivity.this;
                    Intent intent = new Intent(PPPurchaseActivity.this, PPMemberApprove.class);
                    // Passes state pay and the server's certUrl to the approval screen.
                    intent.putExtra("state", "pay");
                    intent.putExtra("certUrl", result.getCertUrl());
                    act.startActivityForResult(intent, REQUIRE_MEMBER_CONFIRM);
                }else {
                    PPLog.d("pplus_iap", "don't need member approve!!! ");
                    if(result.isPossiblePay() ==YN.Y){
                        if(isFirstPay && result.isFirstPay() == YN.N){
                            PPLog.d("pplus_iap", "no first pay, fail to purchase! storeId:"+storeInAppId);
                            long current = System.currentTimeMillis(); 
                            JSONManager.invokeOnPurchaseFail(storeInAppId, current, new MarketFailException(ErrorCode.API_ERR_PAY_NOT_FIRST));
                            finish();
                        }else{
                            productType = result.getProductType();
                            showPurchaseView();
                        }
                    }else{
                        PPLog.i("pplus_iap", "Purchase limit exceed!!!");
                        long current = System.currentTimeMillis(); 
                        JSONManager.invokeOnPurchaseFailPayLimit(storeInAppId, current, result.getPayLimitAmount(), result.getRemainingAmount(), new MarketFailException(ErrorCode.API_ERR_PAY_LIMIT_EXCEED));
                        finish();
                    }
                }
            }
        }, storeInAppId, isFirstPay);
    }

    /**
     * Uses the same decision order as onPaylimit but also sends ci and its issue date. Here a
     * required certification is reported as API_ERR_NEED_PERSON_CERT instead of opening the
     * approval screen.
     */
    private void onPaylimitCi(final String storeInAppId, final boolean isFirstPay, String ci, String ci_issue_date) {
        PPCore.getInstance().getPayLimitCi(new ApiCallbackAdapter<PayLimitResult>() {
            @Override
            public void onError(Throwable e) {
                PPLog.d("pplus_iap", "PayLimitRequest onError... :" + e);
                long current = System.currentTimeMillis();
                JSONManager.invokeOnPurchaseFail(storeInAppId, current, new MarketFailException(ErrorCode.API_ERR_PAY_PPSVR_INTERNAL_ERROR));
                finish();
            }

            @Override
            public void onSuccess(PayLimitResult result) {
                PPLog.d("pplus_iap", " Recv Result : " + result.toString());

                if(result.isRequireCert() == YN.Y) {
                    PPLog.d("pplus_iap", "Require member approve...");
                    long current = System.currentTimeMillis();
                    JSONManager.invokeOnPurchaseFail(storeInAppId, current, new MarketFailException(ErrorCode.API_ERR_NEED_PERSON_CERT));
                    finish();
                } else {
                    PPLog.d("pplus_iap", "don't need member approve!!! ");
                    if(result.isPossiblePay() ==YN.Y){
                        if(isFirstPay && result.isFirstPay() == YN.N){
                            PPLog.d("pplus_iap", "no first pay, fail to purchase! storeId:"+storeInAppId);
                            long current = System.currentTimeMillis();
                            JSONManager.invokeOnPurchaseFail(storeInAppId, current, new MarketFailException(ErrorCode.API_ERR_PAY_NOT_FIRST));
                            finish();
                        }else{
                            productType = result.getProductType();
                            showPurchaseView();
                        }
                    }else{
                        PPLog.i("pplus_iap", "Purchase limit exceed!!!");
                        long current = System.currentTimeMillis();
                        JSONManager.invokeOnPurchaseFailPayLimit(storeInAppId, current, result.getPayLimitAmount(), result.getRemainingAmount(), new MarketFailException(ErrorCode.API_ERR_PAY_LIMIT_EXCEED));
                        finish();
                    }
                }
            }
        }, storeInAppId, isFirstPay, ci, ci_issue_date);
    }

    // The input activity of the configured PG is loaded by name, so a missing payment jar is reported instead of crashing.
    private void showPurchaseView() {
        Class<?> actCls2nd = null;
        try {
            // Each of the four listed PGs maps to one input activity class; any other value leaves
            // actCls2nd null, and the activity then finishes below without a failure callback.
            switch(PPCore.getInstance().getConfig().optionalConfig.pg){
            case TSTORE:
                actCls2nd = Class.forName("com.brareno.ui.activity.PPPurchaseTstoreInputActivity");
                break;
                
            case OLLEHMARKET:
                actCls2nd = Class.forName("com.brareno.ui.activity.PPPurchaseOllehInputActivity");
                break;
            case OZMARKET:
                actCls2nd = Class.forName("com.brareno.ui.activity.PPPurchaseOzStoreInputActivity");
                break;
                
            case GOOGLEPLAY:
                actCls2nd = Class.forName("com.brareno.ui.activity.PPPurchaseGoogleplayInputActivity");
                break;

            default:
                break;
            }
            
        } catch (ClassNotFoundException e) {
            // The PG is read again only to name the missing jar in the log; the caller sees
            // RESULT_CANCELED.
            String pg = "Purchase jar";
            switch(PPCore.getInstance().getConfig().optionalConfig.pg){
            case TSTORE:
                pg = "pp_tstorePayment.jar";
                break;
                
            case OLLEHMARKET:
                pg = "pp_ollehPayment.jar";
                break;

            case OZMARKET:
                pg = "pp_ozPayment.jar";
                break;
                
            case GOOGLEPLAY:
                pg = "pp_googlePayment.jar";
                break;
                
            default:
                break;
            }

            Log.e("pplus_iap", "Failed to load "+pg+" file. Do you include this file to the project classpath?");
            setResult(RESULT_CANCELED);
            finish();
            return;            
        }catch(IllegalStateException e){
            // Logs and returns without finishing or starting the input screen.
            Log.w("pplus_iap", "onCreate_ISE! in Unity, there is a starnge phenomenon, when memory leak..");
            return;            
        }
        
        if(actCls2nd == null){
            finish();
        }else{
            // Forwards the id, product type and payload; this activity finishes right after, so
            // the input screen takes its place.
            final Intent intent = new Intent(this, actCls2nd);
            intent.putExtra("INAPP_ID", storeInAppId);
            intent.putExtra("PRODUCT_TYPE", productType);
            intent.putExtra("USER_PAYLOAD", userPayload);
            startActivity(intent);
            finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PPLog.d("pplus_iap", "activity result... requestCode:"+requestCode+". resultCode:"+resultCode);
        // Only the approval request is handled; other request codes are ignored.
        if(requestCode == REQUIRE_MEMBER_CONFIRM ) {
            // This result code is reported as a user cancel with time 0. Any other code counts as
            // approval, and the limit is queried again.
            if( resultCode == 1123899 ) {
                PPLog.d("pplus_iap", "Purchae User Cancel...");
                JSONManager.invokeOnPurchaseFail(storeInAppId, 0L, new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL));
                finish();
            } else {
                PPLog.d("pplus_iap", "Purchae Next Working...");
                // The repeat query has the same checks as onPaylimit, except that a second
                // certification demand is reported as an internal error rather than reopening
                // approval, so the flow cannot loop.
                PPCore.getInstance().getPayLimit(new ApiCallbackAdapter<PayLimitResult>() {
                    @Override
                    public void onError(Throwable e) {
                        PPLog.d("pplus_iap", "PayLimitRequest2 onError... :" + e);
                        long current = System.currentTimeMillis(); 
                        JSONManager.invokeOnPurchaseFail(storeInAppId, current, new MarketFailException(ErrorCode.API_ERR_PAY_PPSVR_INTERNAL_ERROR));
                        finish();
                    }

                    @Override
                    public void onSuccess(PayLimitResult result) {
                        PPLog.d("pplus_iap", " Recv Result2 : " + result.toString());

                        if (result.isRequireCert() == YN.Y){
                            PPLog.e("pplus_iap", " member approve success... but, require_cert=Y again!!!...");
                            long current = System.currentTimeMillis(); 
                            JSONManager.invokeOnPurchaseFail(storeInAppId, current, new MarketFailException(ErrorCode.API_ERR_PAY_PPSVR_INTERNAL_ERROR));
                            finish();
                        }else { 
                            PPLog.d("pplus_iap", "don't need member approve!!! ");
                            if(result.isPossiblePay() ==YN.Y){
                                if(isFirstPay && result.isFirstPay() == YN.N){
                                    PPLog.d("pplus_iap", "no first pay, fail to purchase! storeId:"+storeInAppId);
                                    long current = System.currentTimeMillis(); 
                                    JSONManager.invokeOnPurchaseFail(storeInAppId, current, new MarketFailException(ErrorCode.API_ERR_PAY_NOT_FIRST));
                                    finish();
                                }else{
                                    productType = result.getProductType();
                                    showPurchaseView();
                                }
                            }else{
                                PPLog.i("pplus_iap", "Purchase limit exceed!!!");
                                long current = System.currentTimeMillis(); 
                                JSONManager.invokeOnPurchaseFailPayLimit(storeInAppId, current, result.getPayLimitAmount(), result.getRemainingAmount(), new MarketFailException(ErrorCode.API_ERR_PAY_LIMIT_EXCEED));
                                finish();
                            }
                        }
                    }
                }, storeInAppId, isFirstPay);                
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // checkValidInstance(true) must pass first; otherwise the activity closes without any
        // query.
        if(!Utility.checkValidInstance(true)){
            finish();
        }else{
            PPLog.d("pplus_iap", "PPPurchaseActivity!!");

            storeInAppId = getIntent().getStringExtra("INAPP_ID");
            isFirstPay = getIntent().getBooleanExtra("FIRST_PAY_YN", false);
            userPayload = getIntent().getStringExtra("USER_PAYLOAD");
            String ci = getIntent().getStringExtra("ci");
            String ci_issue_date = getIntent().getStringExtra("ci_issue_date");
            
            PPLog.d("pplus_iap", "storeInAppID : " + storeInAppId);

            // TextUtils.isEmpty treats null and empty alike. The ci query runs when either value
            // is present and passes the other one on unchanged.
            if(TextUtils.isEmpty(ci)&&TextUtils.isEmpty(ci_issue_date)){
                onPaylimit(storeInAppId, isFirstPay);
            }else{
                onPaylimitCi(storeInAppId, isFirstPay, ci, ci_issue_date);
            }
            PPLog.d("pplus_iap", "isRequireAdultAuth : " + PPCore.getInstance().isRequireAdultAuth());
        }
    }

}
