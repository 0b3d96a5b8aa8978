/*
 * Most methods come in success and failure pairs, one pair per SDK operation. JSONManager calls
 * the login, logout, profile and contact-export methods only when no callback takes the result,
 * and calls the others directly. Most arguments are JSON text with code and message, but
 * onViewClose receives only a view number as decimal text. onLogout receives a success message
 * whose value is the string true, not a service name.
 */
package com.brareno.ui;

import com.brareno.core.model.SnsService;

/**
 * The game's receiver of the SDK's events; each message is the JSON text that JSONManager composes.
 */
public interface PPDelegate {
    void onSnsConnectStatusChanged(SnsService service_id, boolean isConnected);
    void onLogin(String jsonResult);
    void onLoginFail(String error);
    void onLogout(String service);
    void onLogoutFail(String error);
    void onProfile(String jsonResult);
    void onProfileAll(String jsonResult);
    void onProfileChange(String jsonResult);
    void onProfileFail(String error);
    void onProfileAllFail(String error);
    void onSendInvitation(String jsonResult);
    void onSendInvitationFail(String error);
    void onShareInvitation(String jsonResult);
    void onShareInvitationFail(String error);
    void onCheckDeviceContacts(String contact_provider);
    void onCheckDeviceContactsFail(String error);
    void onExportContacts(String jsonResult);
    void onExportContactsFail(String error);
    void onPurchase(String jsonResult);
    void onPurchaseFail(String error);
    void onRetryUnfinishedPurchaseStart();
    void onRetryUnfinishedPurchaseEnd();
    void onRetryPurchase(String jsonResult);
    void onUnfinishedPurchaseItemCount(long count);
    void onIncompletePurchase(String jsonResult);
    void onRequest(String jsonResult);
    void onRequestFail(String error);
    void onViewClose(String viewName);
    void onMemberApproved(String jsonResult);
    void onMemberApprovedFail(String error);
}
