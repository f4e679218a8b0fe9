package com.galvivo;

import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.authv4.AuthV4Impl;

import java.util.ArrayList;
import java.util.Map;

/**
 * Sign-in's setup and its signed-in player; its types: the identity providers (IdPs), a provider
 * account and a player, and the listeners of setup, maintenance, the helper dialogs and provider
 * checks.
 */
public class AuthV4 {
    public static final String TAG = "AuthV4";

    /** Reads the game's config and asks the server; the listener hears the IdPs and whether the last player signed in again. */
    public static void setup(AuthV4SetupListener listener) {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, "listener = " + listener);
        AuthV4Impl.INSTANCE.setup(listener);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /** The listener told when the account signed in on the device for an IdP changes, checked as a game activity starts; null stops the checks. */
    public static void setProviderChangedListener(AuthV4CheckProviderListener listener) {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, "listener = " + listener);
        AuthV4Impl.INSTANCE.setCheckProviderListener(listener);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /** The signed-in player, or null. */
    public static PlayerInfo getPlayerInfo() {
        return AuthV4Impl.INSTANCE.getPlayerInfo();
    }

    /** An IdP; value is its name in the game's config and the server's IdP list. */
    public enum ProviderType {
        HIVE("hive"),
        FACEBOOK("facebook"),
        GOOGLE("google"),
        QQ("qq"),
        WEIBO("weibo"),
        VK("vk"),
        WECHAT("wechat"),
        APPLE("apple"),
        SIGNIN_APPLE("signin_apple"),
        LINE("line"),
        TWITTER("twitter"),
        WEVERSE("weverse"),
        HUAWEI("huawei");

        private final String value;

        ProviderType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** An account of an IdP: its user id ("" when none is signed in) and the IdP app it belongs to. */
    public static class ProviderInfo {
        private final ProviderType providerType;
        private String providerUserId = "";
        private String providerAppId;

        public ProviderInfo(ProviderType providerType) {
            this.providerType = providerType;
        }

        public ProviderType getProviderType() {
            return providerType;
        }

        public String getProviderUserId() {
            return providerUserId;
        }

        public void setProviderUserId(String providerUserId) {
            this.providerUserId = providerUserId;
        }

        public String getProviderAppId() {
            return providerAppId;
        }

        public void setProviderAppId(String providerAppId) {
            this.providerAppId = providerAppId;
        }
    }

    /** A player: its id and token, and its account at each IdP it is connected to. */
    public static class PlayerInfo {
        private final String playerId;
        private final String playerToken;
        private final Map<ProviderType, ProviderInfo> providerInfoData;

        public PlayerInfo(String playerId, String playerToken, Map<ProviderType, ProviderInfo> providerInfoData) {
            this.playerId = playerId;
            this.playerToken = playerToken;
            this.providerInfoData = providerInfoData;
        }

        public String getPlayerId() {
            return playerId;
        }

        public String getPlayerToken() {
            return playerToken;
        }

        public Map<ProviderType, ProviderInfo> getProviderInfoData() {
            return providerInfoData;
        }
    }

    /** A maintenance notice of the game or its server. */
    public static class AuthV4MaintenanceInfo extends Auth.AuthMaintenanceInfo {
        public AuthV4MaintenanceInfo(String title, String message, Auth.AuthMaintenanceActionType button, String url, int remainingTime) {
            super(title, message, button, url, remainingTime);
        }
    }

    /**
     * How setup ended: on success, whether a player was restored for auto sign-in, the device id
     * and the IdPs the player may sign in with.
     */
    public interface AuthV4SetupListener {
        void onAuthV4Setup(ResultAPI result, boolean isAutoSignIn, String did, ArrayList<ProviderType> providerTypeList);
    }

    public interface AuthV4MaintenanceListener {
        void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4MaintenanceInfo> maintenanceInfo);
    }

    /** Told when the account signed in on the device for an IdP changes. */
    public interface AuthV4CheckProviderListener {
        void onDeviceProviderInfo(ResultAPI result, ProviderInfo providerInfo);
    }

    public static class Helper {
        public interface AuthV4HelperListener {
            void onAuthV4Helper(ResultAPI result, PlayerInfo playerInfo);
        }
    }
}
