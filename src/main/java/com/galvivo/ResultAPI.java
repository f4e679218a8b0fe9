/*
 * Builds a result from a category and a detailed Code. Constructors given only a Code copy the
 * category that Code names, and every constructor ends in the three-argument one. The category is
 * fixed once built, while code, message and exception can change later. isSuccess reads the
 * category alone, so the code a result carries never decides success by itself.
 */
package com.galvivo;

/**
 * The outcome of an SDK call: a category (errorCode), a detailed code and a message. Success is
 * the SUCCESS category.
 */
public class ResultAPI {
    /**
     * Zero is the only success category and every failure category is negative.
     */
    public static final int SUCCESS = 0;
    public static final int INVALID_PARAM = -1;
    public static final int NOT_SUPPORTED = -2;
    public static final int IN_PROGRESS = -3;
    public static final int NETWORK = -4;
    public static final int CANCELED = -5;
    public static final int RESPONSE_FAIL = -6;
    public static final int INVALID_SESSION = -7;
    public static final int NEED_EXIT = -8;
    public static final int NEED_RESTORE = -9;
    public static final int NOT_OWNED = -10;
    public static final int RESTORE_NOT_OWNED = -11;
    public static final int PLAYER_CHANGE = -12;
    public static final int USER_OUT = -13;
    public static final int UNKNOWN = -99;

    /**
     * Each code names the category it falls in when none is given; key is the name of its
     * string resource.
     */
    public enum Code {
        /**
         * The category in parentheses is used only by the constructors that take no errorCode: new
         * ResultAPI(Code.IAPV4CancelPayment, "") gets errorCode CANCELED, that is -5.
         */
        Success(SUCCESS),
        AuthInvalidUser(USER_OUT),
        /**
         * Every _DoExit code carries NEED_EXIT, so the category alone separates these from the
         * matching Done codes.
         */
        AuthMaintenanceActionDefault_DoExit(NEED_EXIT),
        /**
         * Five codes map to SUCCESS: Success, this one, AuthUserInBlacklistActionDone,
         * AuthV4MaintenanceActionDone and RefundUser, so results built from them report isSuccess
         * true.
         */
        AuthMaintenanceActionDone(SUCCESS),
        AuthMaintenanceActionExit_DoExit(NEED_EXIT),
        AuthMaintenanceActionOpenURL_DoExit(NEED_EXIT),
        AuthMaintenanceTimeover_DoExit(NEED_EXIT),
        AuthNetworkError(NETWORK),
        AuthUserInBlacklist(RESPONSE_FAIL),
        AuthUserInBlacklistActionDefault_DoExit(NEED_EXIT),
        AuthUserInBlacklistActionDone(SUCCESS),
        AuthUserInBlacklistActionExit_DoExit(NEED_EXIT),
        AuthUserInBlacklistActionOpenURL_DoExit(NEED_EXIT),
        AuthUserInBlacklistTimeover_DoExit(NEED_EXIT),
        AuthV4AlreadyInitialized(INVALID_PARAM),
        /**
         * Not named _DoExit, yet it carries NEED_EXIT like those codes.
         */
        AuthV4BlockedCountry(NEED_EXIT),
        AuthV4GoogleLogout(INVALID_SESSION),
        AuthV4GoogleNeedSignIn(CANCELED),
        AuthV4GoogleNotSupported(RESPONSE_FAIL),
        AuthV4GoogleResponseFailAchievementsIncrement(RESPONSE_FAIL),
        AuthV4GoogleResponseFailAchievementsReveal(RESPONSE_FAIL),
        AuthV4GoogleResponseFailAchievementsUnlock(RESPONSE_FAIL),
        AuthV4GoogleResponseFailLeaderboardsSubmitScore(RESPONSE_FAIL),
        AuthV4GoogleResponseFailLogin(RESPONSE_FAIL),
        AuthV4GoogleResponseFailLogout(RESPONSE_FAIL),
        AuthV4GoogleResponseFailShowAchievements(RESPONSE_FAIL),
        AuthV4GoogleResponseFailShowLeaderboards(RESPONSE_FAIL),
        AuthV4GoogleResponseFailUploadProfile(RESPONSE_FAIL),
        AuthV4HIVEInvalidParam(INVALID_PARAM),
        AuthV4InvalidConfig(INVALID_PARAM),
        AuthV4InvalidProviderType(INVALID_PARAM),
        AuthV4LineCancel(CANCELED),
        AuthV4LineInvalidParam(RESPONSE_FAIL),
        AuthV4LineNetworkError(NETWORK),
        AuthV4LineResponseError(RESPONSE_FAIL),
        AuthV4MaintenanceActionDefault_DoExit(NEED_EXIT),
        AuthV4MaintenanceActionDone(SUCCESS),
        AuthV4MaintenanceActionExit_DoExit(NEED_EXIT),
        AuthV4MaintenanceActionOpenURL_DoExit(NEED_EXIT),
        AuthV4MaintenanceTimeover_DoExit(NEED_EXIT),
        AuthV4NetworkError(NETWORK),
        AuthV4NotSupportedProviderType(NOT_SUPPORTED),
        AuthV4PlayerChange(PLAYER_CHANGE),
        AuthV4ProfileResponseFail(INVALID_SESSION),
        AuthV4ProviderMissingKey(INVALID_PARAM),
        AuthV4ProviderNotSupportGetFriends(NOT_SUPPORTED),
        AuthV4QQNotInitialized(NOT_SUPPORTED),
        AuthV4ServerResponseError(RESPONSE_FAIL),
        /**
         * This and the two IAPV4InProgress codes are the only ones with IN_PROGRESS.
         */
        AuthV4SetupInProgress(IN_PROGRESS),
        IAPLebiBalanceNetworkError(NETWORK),
        IAPLebiBalanceParamJsonException(RESPONSE_FAIL),
        IAPLebiInitializeJsonException(RESPONSE_FAIL),
        IAPLebiInitializeNetworkError(NETWORK),
        IAPLebiInternalRequestException(RESPONSE_FAIL),
        IAPLebiPostException(RESPONSE_FAIL),
        IAPLebiPurchaseJsonException(RESPONSE_FAIL),
        IAPLebiPurchaseNetworkError(NETWORK),
        IAPLebiRestoreNetworkError(NETWORK),
        IAPLebiVerifyOrderJsonException(RESPONSE_FAIL),
        IAPLebiVerifyOrderNetworkError(NETWORK),
        IAPV4CancelPayment(CANCELED),
        IAPV4EmptyParamMarketPID(INVALID_PARAM),
        IAPV4FailMarketConnect(NETWORK),
        IAPV4FailPayment(RESPONSE_FAIL),
        IAPV4FailToRestore(RESPONSE_FAIL),
        IAPV4FinishMarketPidEmpty(RESPONSE_FAIL),
        IAPV4InProgressPurchasing(IN_PROGRESS),
        IAPV4InProgressRestoring(IN_PROGRESS),
        IAPV4LebiBalanceNetworkError(NETWORK),
        IAPV4LebiBalanceParamJsonException(RESPONSE_FAIL),
        IAPV4LebiFinishFail(RESPONSE_FAIL),
        IAPV4LebiInitializeJsonException(RESPONSE_FAIL),
        IAPV4LebiInitializeNetworkError(NETWORK),
        IAPV4LebiInternalRequestException(RESPONSE_FAIL),
        IAPV4LebiPostException(RESPONSE_FAIL),
        IAPV4LebiPurchaseJsonException(RESPONSE_FAIL),
        IAPV4LebiPurchaseNetworkError(NETWORK),
        IAPV4LebiRestoreNetworkError(NETWORK),
        IAPV4LebiVerifyOrderJsonException(RESPONSE_FAIL),
        IAPV4LebiVerifyOrderNetworkError(NETWORK),
        IAPV4MarketNotSupportedAPI(NOT_SUPPORTED),
        IAPV4NeedRestore(NEED_RESTORE),
        IAPV4NeedSignIn(INVALID_SESSION),
        IAPV4NetworkError(NETWORK),
        IAPV4NotSupportedMarket(NOT_SUPPORTED),
        /**
         * The only code with RESTORE_NOT_OWNED, as IAPV4OneStoreFinishFail is the only one with
         * NOT_OWNED.
         */
        IAPV4NothingToRestore(RESTORE_NOT_OWNED),
        IAPV4OneStoreError(RESPONSE_FAIL),
        IAPV4OneStoreFinishFail(NOT_OWNED),
        IAPV4OneStoreProductNotExist(RESPONSE_FAIL),
        IAPV4ProductInfoJsonException(INVALID_PARAM),
        IAPV4ProductNotExist(RESPONSE_FAIL),
        IAPV4ProductNotExistInIAPServer(RESPONSE_FAIL),
        IAPV4ResponseError(RESPONSE_FAIL),
        IAPV4ServerResponseError(RESPONSE_FAIL),
        PromotionNetworkError(NETWORK),
        PromotionServerResponseError(RESPONSE_FAIL),
        PromotionShareFailed(INVALID_PARAM),
        ProviderLoginExceptionCanceled(CANCELED),
        ProviderLoginExceptionException(RESPONSE_FAIL),
        ProviderLoginFailEmpty(RESPONSE_FAIL),
        RefundUser(SUCCESS),
        SocialHIVENetworkErrorGetFriends(INVALID_PARAM),
        SocialHIVEResponseFailGetFriends(INVALID_PARAM),
        SocialHIVEResponseFailGetMyProfile(RESPONSE_FAIL),
        SocialHIVEResponseFailGetProfiles(RESPONSE_FAIL),
        SocialHIVESocialDialogClosed(CANCELED),
        SocialInvalidParam(INVALID_PARAM),
        SocialNeedSignIn(CANCELED),
        SocialResponseFailDismissDialog(UNKNOWN);

        /**
         * Read only by this file's Code-only constructors; Code has no getter for it.
         */
        private final int category;

        Code(int category) {
            this.category = category;
        }

        /**
         * Returns the constant's own name, so renaming a constant changes its key.
         */
        public String getKey() {
            return name();
        }
    }

    /**
     * The only final field, and the sole input to isSuccess.
     */
    private final int errorCode;
    /**
     * Replaceable after construction; setCode leaves errorCode alone, so code and category can
     * stop matching.
     */
    private Code code;
    private String message;
    /**
     * No constructor sets this, so it stays null until setException is called.
     */
    private Exception exception;

    /**
     * A plain success: SUCCESS, Code.Success and an empty message.
     */
    public ResultAPI() {
        this(SUCCESS, Code.Success, "");
    }

    /**
     * Stores the category exactly as given; it is not checked against the category the Code names.
     */
    public ResultAPI(int errorCode, Code code) {
        this(errorCode, code, "");
    }

    public ResultAPI(Code code, String message) {
        this(code.category, code, message);
    }

    /** A sign-in provider's result: the message names the provider. */
    public ResultAPI(Code code, AuthV4.ProviderInfo providerInfo) {
        // With the empty message the result reads as the bracketed name plus a trailing space, for
        // example "[HIVE] ".
        this(code, providerInfo, "");
    }

    public ResultAPI(Code code, AuthV4.ProviderInfo providerInfo, String message) {
        // Uses the provider type's enum name: for GOOGLE and message "x" the message is "[GOOGLE]
        // x". A null providerInfo throws NullPointerException.
        this(code.category, code, "[" + providerInfo.getProviderType() + "] " + message);
    }

    /**
     * Stores its arguments without any checks, so a null code or message is kept as is.
     */
    public ResultAPI(int errorCode, Code code, String message) {
        this.errorCode = errorCode;
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Code getCode() {
        return code;
    }

    /**
     * Changes only the detailed code; the category, and so isSuccess, stays as built.
     */
    public void setCode(Code code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * new ResultAPI(RESPONSE_FAIL, Code.Success) reports false, while new
     * ResultAPI(Code.RefundUser, "") reports true.
     */
    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    @Override
    public String toString() {
        // A null message prints as "null"; the exception part is left out when there is none.
        return "ResultAPI{errorCode=" + errorCode + ", code=" + code + ", message=" + message
                + (exception == null ? "" : ", exception=" + exception) + "}";
    }
}
