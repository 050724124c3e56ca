/*
 * Drives identity-card recognition by uploading card images as JPEG, sending the returned file
 * names to an OCR request chosen by authType, and reporting each outcome to an AuthCallback on the
 * main thread. recognizeFrontAndBack and recognizeBack do their network work on background threads
 * and stamp each run in lastRequestTime, so a run posts its result only if no newer run has
 * started. The front result is kept in idResult and copied into AuthBuilder static fields. Later
 * back, simple-auth and proceed calls read those values, so they expect a successful front step
 * first. fetchConfig and simpleAuth are independent request-then-post helpers.
 */
package com.lorritor.verify;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorritor.api.AuthBuilder;
import com.lorritor.http.ApiRequest;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDBean;
import com.lorritor.module.IDResponse;
import com.lorritor.module.IDSingleBean;
import com.lorritor.module.SendFileResponse;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.ParamsUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class IdCardAuth {

    private AuthCallback callback;
    private SuperActivity activity;
    private String authType;
    private Handler mainHandler;
    /**
     * Front OCR result, set only by the first successful front response that is still current and
     * never reset here, so a later front success does not replace it.
     */
    private IDResponse idResult;
    /**
     * Front OCR failures counted so far; each front request sends this as numocr_frontfail, and
     * nothing here resets it.
     */
    private int ocrFrontFailCount=0;
    /**
     * Back OCR failures counted so far, sent as numocr_backfail on each back request and exposed
     * through getOcrBackFailCount.
     */
    private int ocrBackFailCount=0;

    /**
     * showLoading(true) runs on the thread that starts a request; every other callback, including
     * showLoading(false), is posted through mainHandler.
     */
    public interface AuthCallback{
        void showLoading(boolean show);
        void onRecognizeSuccess(BaseResponse result);
        void onBackRecognized(BaseResponse result);
        void onConfigLoaded(BaseResponse result);
        void onAuthFailed(BaseResponse result);
        void onUploadFailed(BaseResponse result);
    }
    public IdCardAuth(AuthCallback callback,SuperActivity activity, String authType) {
        this.callback = callback;
        this.activity = activity;
        this.authType = authType;
        // Bound to the main looper so callbacks posted from any worker thread run on the UI
        // thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    /**
     * Only recognizeFrontAndBack stores its thread here; threads from recognizeBack, fetchConfig
     * and simpleAuth are not tracked, so cancelWorker does not touch them.
     */
    Thread worker;
    /**
     * Interrupts the tracked thread and then force-stops it; any exception from either call is
     * swallowed, and the finally block clears the reference in every case.
     */
    public void cancelWorker() {
        try {
            if(worker!=null) {
                worker.interrupt();
                worker.stop();
                worker = null;
            }
        } catch (Exception e) {

        }finally {
            worker = null;
        }
    }
    // Results are only delivered when they belong to the most recent request
    volatile long lastRequestTime;
    /**
     * Setting a value that no running thread holds makes every in-flight run fail its stamp check,
     * so none of them posts a result.
     */
    public void setLastRequestTime(long time){
        this.lastRequestTime = time;
    }

    /**
     * Uploads the front image, then the back image, then makes one OCR call with both file names.
     * A failed upload posts onUploadFailed and stops before OCR.
     */
    public void recognizeFrontAndBack(Bitmap front,Bitmap back){
        callback.showLoading(true);
        try {
            // Cancelling first leaves at most one tracked front thread alive. Even if the old
            // thread kept running, the new stamp would make it drop its result.
            cancelWorker();
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The stamp is a boxed Long, but comparing it with the long field unboxes it,
                    // so == compares values rather than references.
                    final Long currentRequestTime = System.currentTimeMillis();
                    lastRequestTime = currentRequestTime;
                    final BaseResponse uploadImageResult = uploadImage(front);
                    if(!uploadImageResult.isSuccess()){
                        // A stale run returns without posting anything, so hiding the loading
                        // indicator is left to the newer run.
                        if(currentRequestTime==lastRequestTime) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.showLoading(false);
                                    callback.onUploadFailed(uploadImageResult);
                                }
                            });
                        }
                        return;
                    }
                    // The upload response is serialized back to JSON and re-parsed as
                    // SendFileResponse to read the stored file name.
                    String frontCardImageName = new Gson().fromJson(uploadImageResult.toJson(),SendFileResponse.class).filename;
                    final BaseResponse uploadImageResultNew = uploadImage(back);
                    if(!uploadImageResultNew.isSuccess()){
                        if(currentRequestTime==lastRequestTime) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.showLoading(false);
                                    callback.onUploadFailed(uploadImageResultNew);
                                }
                            });
                        }
                        return;
                    }
                    String backCardImageName = new Gson().fromJson(uploadImageResultNew.toJson(),SendFileResponse.class).filename;
                    String jsonStr;
                    BaseResponse idOcrResult;
                    // The idcardsingleocr mode sends one front-side request that carries both
                    // names: the front file as photo_card and the back file as photo_get.
                    if("idcardsingleocr".equals(authType)){
                        IDSingleBean idBean = new IDSingleBean();
                        idBean.photo_get = backCardImageName;
                        idBean.photo_card = frontCardImageName;
                        idBean.side_card = "front";
                        idBean.no_order = AuthBuilder.OUT_ORDER_ID;
                        idBean.oid_authorder = AuthBuilder.OID_AUTHORDER;
                        jsonStr = new Gson().toJson(idBean);
                        idOcrResult = ApiRequest.INSTANCE.requestSingleOcr(activity,jsonStr);
                    }else {
                        IDBean idBean = new IDBean();
                        idBean.user_id = AuthBuilder.USER_ID;
                        idBean.front_card = frontCardImageName;
                        idBean.photo_get = backCardImageName;
                        // numsdk_frontfail is always sent as 0, while numocr_frontfail carries the
                        // failures counted on earlier front responses.
                        idBean.numsdk_frontfail = 0;
                        idBean.numocr_frontfail = ocrFrontFailCount;
                        idBean.url_notify = AuthBuilder.URL_NOTIFY;
                        idBean.token = AuthBuilder.token;
                        idBean.bankcard_no = AuthBuilder.BANKCARD_NO;
                        idBean.info_ext = AuthBuilder.INFO_EXT;
                        idBean.mobile_auth = AuthBuilder.MOBILE_AUTH;
                        idBean.info_order = AuthBuilder.INFO_ORDER;
                        idBean.oid_authorder = AuthBuilder.OID_AUTHORDER;
                        idBean.no_order = AuthBuilder.OUT_ORDER_ID;
                // type_order comes from authType. Any other value leaves it at IDBean's default,
                // and that same value is passed to requestFrontOcr.
                if ("auth".equals(authType)) {
                    idBean.type_order = "1008";
                } else if ("single_auth".equals(authType)) {
                    idBean.type_order = "1007";
                } else if ("auth_simple".equals(authType)) {
                    idBean.type_order = "1012";
                } else if ("recognize".equals(authType)) {
                    idBean.type_order = "1022";
                }
                        jsonStr = new Gson().toJson(idBean);
                        idOcrResult = ApiRequest.INSTANCE.requestFrontOcr(activity, jsonStr, idBean.type_order);
                    }
                    // A stale run skips everything below: it changes no state, counts no failure
                    // and posts no callback.
                    if(currentRequestTime==lastRequestTime) {
                        // The first success also overwrites AuthBuilder.token, ID_NO and ID_NAME.
                        // It overwrites OID_AUTHORDER too, except in auth_simple, which keeps its
                        // existing order id.
                        if (idOcrResult.isSuccess() && idResult==null) {
                            idResult = new Gson().fromJson(idOcrResult.toJson(), IDResponse.class);
                            AuthBuilder.token = idResult.token;
                            if (!"auth_simple".equals(authType)) {
                                AuthBuilder.OID_AUTHORDER = idResult.oid_authorder;
                            }
                            AuthBuilder.ID_NO = idResult.id_no;
                            AuthBuilder.ID_NAME = idResult.id_name;
                        }
                        // Counts failed results whose ret_msg is not "700002", as the back does.
                        // For example, after one such failure the next front request sends
                        // numocr_frontfail = 1.
                        if(!idOcrResult.isSuccess() && !"700002".equals(idOcrResult.getRet_msg())){
                            ocrFrontFailCount++;
                        }
                        // onRecognizeSuccess is posted for failed responses as well, so the
                        // receiver has to check isSuccess itself.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.showLoading(false);
                                callback.onRecognizeSuccess(idOcrResult);
                            }
                        });
                    }
                }
            });
            worker.start();
        }catch (Exception error){

        }
    }

    /**
     * Uploads only the back image and sends one back-side OCR request. The thread is not stored in
     * worker, but it shares lastRequestTime with front runs, so starting either kind of run
     * discards a pending result of the other.
     */
    public void recognizeBack(Bitmap backImage){
        callback.showLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Long currentRequestTime = System.currentTimeMillis();
                lastRequestTime = currentRequestTime;
                final BaseResponse uploadImageResult = uploadImage(backImage);
                if(!uploadImageResult.isSuccess()){
                    if(currentRequestTime==lastRequestTime) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.showLoading(false);
                                callback.onUploadFailed(uploadImageResult);
                            }
                        });
                    }
                    return;
                }
                final String backCardImageName = new Gson().fromJson(uploadImageResult.toJson(),SendFileResponse.class).filename;
                String jsonStr;
                BaseResponse idOcrResult;
                // In idcardsingleocr mode the back file goes in photo_card with side_card set to
                // back, and no_order is not set, unlike the front request.
                if("idcardsingleocr".equals(authType)){
                    IDSingleBean idBean = new IDSingleBean();
                    idBean.photo_card = backCardImageName;
                    idBean.side_card = "back";
                    idBean.oid_authorder = AuthBuilder.OID_AUTHORDER;
                    idBean.user_id = AuthBuilder.USER_ID;
                    jsonStr = new Gson().toJson(idBean);
                    idOcrResult = ApiRequest.INSTANCE.requestSingleOcr(activity,jsonStr);
                }else {
                    IDBean idBean = new IDBean();
                    idBean.user_id = AuthBuilder.USER_ID;
                    idBean.back_card = backCardImageName;
                    // Reuses the token and order id that the front step stored in AuthBuilder.
                    idBean.numocr_backfail = ocrBackFailCount;
                    idBean.token = AuthBuilder.token;
                    idBean.oid_authorder = AuthBuilder.OID_AUTHORDER;
            if ("auth".equals(authType)) {
                idBean.type_order = "1008";
            } else if ("single_auth".equals(authType)) {
                idBean.type_order = "1007";
            } else if ("auth_simple".equals(authType)) {
                idBean.type_order = "1012";
            } else if ("recognize".equals(authType)) {
                idBean.type_order = "1022";
            }

                    jsonStr = new Gson().toJson(idBean);
                    idOcrResult = ApiRequest.INSTANCE.requestBackOcr(activity, jsonStr, idBean.type_order);
                }
                if(currentRequestTime==lastRequestTime) {
                    // Merges only branch_issued, start_card and url_backcard into idResult, so
                    // this path relies on a successful front result already being stored.
                    if (idOcrResult.isSuccess()) {
                        IDResponse newBackResponse = new Gson().fromJson(idOcrResult.toJson(), IDResponse.class);
                        idResult.branch_issued = newBackResponse.branch_issued;
                        idResult.start_card = newBackResponse.start_card;
                        idResult.url_backcard = newBackResponse.url_backcard;
                    }else if(!"700002".equals(idOcrResult.getRet_msg())){
                        ocrBackFailCount++;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.showLoading(false);
                            callback.onBackRecognized(idOcrResult);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Requests configuration keyed by device model, AUTH_KEY and the common params. No stamp check
     * is made, so every result is posted, and the loading indicator is never changed.
     */
    public void fetchConfig(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> configRequest = new HashMap<>();
                configRequest.put("config_key", Build.MODEL);
                configRequest.put("auth_key", AuthBuilder.AUTH_KEY);
                ParamsUtil.INSTANCE.addCommonParams(configRequest,activity);
                String jsonStr = new Gson().toJson(configRequest);
                final BaseResponse configResult = ApiRequest.INSTANCE.requestConfig(activity, jsonStr);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConfigLoaded(configResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and branches on authType. In auth mode, SHOW_CONFIRM decides
     * between confirming and advancing. In single_auth mode, confirmation is skipped only when an
     * ID number is stored and SHOW_CONFIRM is off. auth_simple calls the server, and recognize and
     * idcardsingleocr return idResult as JSON. Any other authType does nothing.
     */
    public void proceed(){
        if ("auth".equals(authType)) {
            if (AuthBuilder.SHOW_CONFIRM) {
                activity.showConfirm(idResult);
            } else {
                activity.startNextStep("auth");
            }
        } else if ("single_auth".equals(authType)) {
            if (!TextUtils.isEmpty(AuthBuilder.ID_NO) && !AuthBuilder.SHOW_CONFIRM) {
                activity.startNextStep("single_auth");
            } else {
                // mode is written onto the shared idResult, so it stays set for any later use of
                // that object.
                idResult.mode = "single_auth";
                activity.showConfirm(idResult);
            }
        } else if ("auth_simple".equals(authType)) {
            simpleAuth();
        } else if ("recognize".equals(authType) || "idcardsingleocr".equals(authType)) {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            activity.finishWithResult(gson.toJson(idResult));
        }
    }

    /**
     * Sends the token and order id stored by the front step in one request. On success the
     * activity finishes with the raw response JSON; otherwise onAuthFailed is posted. There is no
     * stamp check, so its result is always delivered.
     */
    public void simpleAuth() {
        callback.showLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                IDBean idBean = new IDBean();
                idBean.user_id = AuthBuilder.USER_ID;
                idBean.url_notify = AuthBuilder.URL_NOTIFY;
                idBean.token = AuthBuilder.token;
                idBean.oid_authorder = AuthBuilder.OID_AUTHORDER;
                idBean.mobile_auth = AuthBuilder.MOBILE_AUTH;
                idBean.bankcard_no = AuthBuilder.BANKCARD_NO;
                idBean.info_ext = AuthBuilder.INFO_EXT;
                String jsonStr = new Gson().toJson(idBean);
                final BaseResponse simpleAuthResult = ApiRequest.INSTANCE.requestSimpleAuth(activity, jsonStr);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.showLoading(false);
                        if (simpleAuthResult.isSuccess()) {
                            activity.finishWithResult(simpleAuthResult.toJson());
                        } else {
                            callback.onAuthFailed(simpleAuthResult);
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * A blocking call, used only from worker threads here. It compresses the bitmap in memory to
     * JPEG at quality 80, then uploads the bytes together with no_order and the common params.
     */
    private BaseResponse uploadImage(Bitmap idCardImage) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        idCardImage.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        Map<String, String> sendFileRequest = new HashMap<>();
        sendFileRequest.put("no_order", AuthBuilder.OUT_ORDER_ID);
        ParamsUtil.INSTANCE.addCommonParams(sendFileRequest, activity);
        return ApiRequest.INSTANCE.uploadFile(outputStream.toByteArray(), sendFileRequest);
    }

    public int getOcrBackFailCount() {
        return ocrBackFailCount;
    }
}
