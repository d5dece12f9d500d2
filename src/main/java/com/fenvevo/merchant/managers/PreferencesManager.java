/*
 * Keeps user, card-reader, Manchester audio and merchant-migration settings in the private
 * "kaching_user_preferences" SharedPreferences file. Most setters go through setKV, which writes
 * with commit() and blocks until the value is on disk. The migration-first-session, PAX Stone and
 * referral setters use apply() instead and return before the write completes. PAX Stone and
 * referral keys get the current merchant code appended by convertToPerMerchantKey, so each
 * merchant on the device keeps its own values; every other key is shared by all users. The GMX
 * connection mode is stored as an enum ordinal.
 */
package com.fenvevo.merchant.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.UUID;

public class PreferencesManager {
    /**
     * These public key names are for callers of the generic getString/getInt/getBoolean and setKV
     * methods. No method in this class reads them.
     */
    public static final String KEY_ADYEN_ENVIRONMENT  = "adyen_environment_name";
    public static final String KEY_ENVIRONMENT_NAME = "environment_name";
    public static final String KEY_STONE_ENVIRONMENT  = "stone_environment_name";

    private static final String kPreference_AdyenMerchant = "user.adyen_merchant";
    private static final String kPreference_Password = "user.password";
    private static final String kPreference_UserName = "user.name";
    private static final String kPreference_Manchester_rx = "manchester.rx";
    private static final String kPreference_Manchester_tx = "manchester.tx";
    private static final String kPreference_Manchester_voiceRec = "manchester.voice_rec";
    private static final String kPreference_PinPlusAudioManchester = "pp.audio_manchester";
    private static final String kPreference_PinPlusGmxBtSmartAddress = "pp.bt_address";
    private static final String kPreference_PinPlusGmxBtSmartName = "pp.bt_name";
    private static final String kPreference_PinPlusAirBtSmartAddress = "pp.air_smart_address";
    private static final String kPreference_PinPlusAirBtSmartName = "pp.air_smart_name";
    private static final String kPreference_PinPlusAirHasPinPad = "pp.air_has_pinpad";
    private static final String kPreference_PinPlusConnectionMode = "pp.connection_mode";
    private static final String kPreference_PinCSR = "pp.is_pincsr";
    private static final String kPreference_PinPlusWuble = "pp.is_wuble";
    private static final String kPreference_PinLite = "pp.is_pinlite";
    private static final String kPreference_PinPlusBatteryLevelLowCounter = "battery_low_counter";
    private static final String kPreference_ReferralBannerSeen = "referral.banner_seen";
    private static final String kPreference_ReferralBannerDismissed = "referral.banner_dismissed";
    private static final String kPreference_ReferralButtonTapped = "referral.button_tapped";

    private static final String kPreference_PaxStoneName = "pax_stone.name";
    private static final String kPreference_PaxStoneSerial = "pax_stone.serial";
    private static final String kPreference_PaxStoneMacAddress = "pax_stone.mac_address";

    private static final String kPreference_MigratedStoneMerchantFirstSession = "migrated_stone_merchant.first_session";

    /**
     * The file is opened when the manager is constructed, so CoreState must already hold a context
     * at that point. MODE_PRIVATE limits the file to this app.
     */
    private final SharedPreferences mPreferences = CoreState.Instance().getContext().getSharedPreferences("kaching_user_preferences", Context.MODE_PRIVATE);
    protected final Utils.DeviceUuidFactory mDeviceUUID = new Utils.DeviceUuidFactory();

    /**
     * For merchant code ABC123, "pax_stone.name" becomes "pax_stone.name#ABC123". With no
     * UserModel in CoreState the bare prefix is returned. A value written before login is
     * therefore stored under a different key and is not visible after login, and the reverse also
     * holds.
     */
    private String convertToPerMerchantKey(String keyPrefix) {
        UserModel userModel = CoreState.Instance().get(UserModel.class);
        if (userModel == null) {
            return keyPrefix;
        }

        return String.format("%s#%s", keyPrefix, userModel.getMerchantCode());
    }

    /**
     * Only the GMX and Air reader types have a name key. Any other ReaderType throws
     * IllegalStateException, in both the name getter and the name setter.
     */
    private static String getKeyForPinPlusBluetoothDeviceName(ReaderType readerType) {
        switch (readerType) {
            case PINPLUS_GMX:
                return kPreference_PinPlusGmxBtSmartName;
            case PINPLUS_AIR:
                return kPreference_PinPlusAirBtSmartName;
            default:
                throw new IllegalStateException("Not such key for reader type: " + readerType);
        }
    }

    /**
     * Removes every key, including the per-merchant keys of all merchants, and commits
     * synchronously.
     */
    public void clear(){
        mPreferences.edit().clear().commit();
    }

    public boolean getBoolean(String key, boolean defaultValue){
        return mPreferences.getBoolean(key, defaultValue);
    }

    /**
     * The UUID comes from DeviceUuidFactory. It is not read from or written to this preferences
     * file here.
     */
    public UUID getDeviceUUID() {
        return mDeviceUUID.getDeviceUuid();
    }

    /**
     * Reads the "user.name" key, which is the same key setUserName writes.
     */
    public String getEmailAddress() {
        return mPreferences.getString(kPreference_UserName, null);
    }

    /**
     * The stored value is a SHA-256 hash when written by setPassword, or the caller's value as-is
     * when written by setHashedPassword. Returns null when the key is unset.
     */
    public String getHashedPassword() {
        return mPreferences.getString(kPreference_Password, null);
    }

    public int getInt(String key, int defaultValue){
        return mPreferences.getInt(key, defaultValue);
    }

    /**
     * An unset divider defaults to 0x14 (20) and voice recognition defaults to on.
     * resetManchesterPreferences relies on these defaults.
     */
    public ManchesterPreferences getManchesterPreferences() {
        int rx = mPreferences.getInt(kPreference_Manchester_rx, 0x14);
        int tx = mPreferences.getInt(kPreference_Manchester_tx, 0x14);
        boolean useVoiceRec = mPreferences.getBoolean(kPreference_Manchester_voiceRec, true);
        return new ManchesterPreferences(rx, tx, useVoiceRec);
    }

    public String getMigratedPaxStoneName() {
        return mPreferences.getString(convertToPerMerchantKey(kPreference_PaxStoneName), null);
    }

    public String getMigratedPaxStoneSerial() {
        return mPreferences.getString(convertToPerMerchantKey(kPreference_PaxStoneSerial), null);
    }

    public String getPaxStoneDefaultMacAddress() {
        return mPreferences.getString(convertToPerMerchantKey(kPreference_PaxStoneMacAddress), null);
    }

    public String getPinPlusAirBtSmartAddress() {
        return mPreferences.getString(kPreference_PinPlusAirBtSmartAddress, null);
    }

    /**
     * The Air connection mode is not stored. It is always BLUETOOTH_SMART.
     */
    public ConnectionMode getPinPlusAirConnectionMode() {
        return ConnectionMode.BLUETOOTH_SMART;
    }

    public boolean getPinPlusAirHasPinPad() {
        return mPreferences.getBoolean(kPreference_PinPlusAirHasPinPad, false);
    }

    public int getPinPlusBatteryLevelLowCounter() {
        return getInt(kPreference_PinPlusBatteryLevelLowCounter, 0);
    }

    public String getPinPlusBluetoothDeviceName(ReaderType readerType) {
        return mPreferences.getString(getKeyForPinPlusBluetoothDeviceName(readerType), null);
    }

    public String getPinPlusGmxBtSmartAddress() {
        return mPreferences.getString(kPreference_PinPlusGmxBtSmartAddress, null);
    }

    /**
     * Reads the ordinal written by setPinPlusGmxConnectionMode. A stored ordinal at or past
     * values().length, for example 7 with four constants, falls back to NOT_SET. Reordering the
     * ConnectionMode constants changes what already stored values mean.
     */
    public ConnectionMode getPinPlusGmxConnectionMode() {
        int connectionModeOrdinal = mPreferences.getInt(kPreference_PinPlusConnectionMode, ConnectionMode.NOT_SET.ordinal());
        if (connectionModeOrdinal >= ConnectionMode.values().length) {
            connectionModeOrdinal = ConnectionMode.NOT_SET.ordinal();
        }
        return ConnectionMode.values()[connectionModeOrdinal];
    }

    public boolean getPinPlusIsPinCSRReader() {
        return mPreferences.getBoolean(kPreference_PinCSR, false);
    }

    public boolean getPinPlusIsPinLiteReader() {
        return mPreferences.getBoolean(kPreference_PinLite, false);
    }

    public boolean getPinPlusIsWubleReader() {
        return mPreferences.getBoolean(kPreference_PinPlusWuble, false);
    }

    /**
     * This flag defaults to true, unlike the other reader-type flags, which default to false.
     */
    public boolean getPinPlusUsesManchesterLib() {
        return mPreferences.getBoolean(kPreference_PinPlusAudioManchester, true);
    }

    public String getString(String key, String defaultValue){
        return mPreferences.getString(key, defaultValue);
    }

    /**
     * Returns true when either the serial or the MAC address is stored under the current
     * merchant's key. A stored name alone does not count.
     */
    public boolean hasTerminalMigrationData() {
        return (getMigratedPaxStoneSerial() != null) ||
                (getPaxStoneDefaultMacAddress() != null);
    }

    public boolean isAdyenMerchant() {
        return mPreferences.getBoolean(kPreference_AdyenMerchant, false);
    }

    public boolean isMigratedStoneMerchantFirstSession() {
        return mPreferences.getBoolean(kPreference_MigratedStoneMerchantFirstSession, false);
    }

    /**
     * A null argument can only match the String overload of setKV, and putString with null removes
     * the key. Later reads therefore fall back to the 0x14 defaults. Voice recognition is written
     * explicitly as true, which matches its default.
     */
    public void resetManchesterPreferences() {
        setKV(kPreference_Manchester_rx, null);
        setKV(kPreference_Manchester_tx, null);
        setKV(kPreference_Manchester_voiceRec, true);
    }

    public void setAdyenMerchant(boolean value) {
        setKV(kPreference_AdyenMerchant, value);
    }

    public void setHashedPassword(String hashedPassword) {
        setKV(kPreference_Password, hashedPassword);
    }

    /**
     * apply() updates the in-memory value at once but writes to disk in the background. A read
     * right after this call still sees the new value.
     */
    public void setIsMigratedStoneMerchantFirstSession(boolean value) {
        mPreferences.edit().putBoolean(kPreference_MigratedStoneMerchantFirstSession, value).apply();
    }

    /**
     * commit() blocks the calling thread until the write finishes, and its success result is
     * ignored. Each setKV call is its own edit, so a multi-key setter such as
     * setManchesterPreferences writes its keys one at a time, not atomically.
     */
    public void setKV(String key, boolean newValue) {
        mPreferences.edit().putBoolean(key, newValue).commit();
    }

    public void setKV(String key, int newValue) {
        mPreferences.edit().putInt(key, newValue).commit();
    }

    /**
     * Passing null removes the key, so the matching getter returns its default again.
     */
    public void setKV(String key, String newValue) {
        mPreferences.edit().putString(key, newValue).commit();
    }

    /**
     * Writes rx, tx and then voice recognition. If one write fails partway, the stored values can
     * be a mix of the old and new sets.
     */
    public void setManchesterPreferences(ManchesterPreferences manchesterPreferences) {
        setKV(kPreference_Manchester_rx, manchesterPreferences.getRxDivider());
        setKV(kPreference_Manchester_tx, manchesterPreferences.getTxDivider());
        setKV(kPreference_Manchester_voiceRec, manchesterPreferences.isUseVoiceRec());
    }

    /**
     * The name is stored per merchant but is not checked by hasTerminalMigrationData.
     */
    public void setMigratedPaxStoneName(String name) {
        mPreferences.edit().putString(convertToPerMerchantKey(kPreference_PaxStoneName), name).apply();
    }

    public void setMigratedPaxStoneSerial(String serial) {
        mPreferences.edit().putString(convertToPerMerchantKey(kPreference_PaxStoneSerial), serial).apply();
    }

    /**
     * A null or empty password removes the stored hash. Any other value is hashed with
     * jsonUtil.sha256 before storing, so getHashedPassword returns the hash, never the plain text.
     */
    public void setPassword(String password) {
        setKV(
                kPreference_Password,
                !TextUtils.isEmpty(password) ? jsonUtil.sha256(password) : null
        );
    }

    public void setPaxStoneDefaultMacAddress(String macAddress) {
        mPreferences.edit().putString(convertToPerMerchantKey(kPreference_PaxStoneMacAddress), macAddress).apply();
    }

    public void setPinPlusAirBtSmartAddress(String address) {
        setKV(kPreference_PinPlusAirBtSmartAddress, address);
    }

    public void setPinPlusAirHasPinPad(boolean airHasPinPad) {
        setKV(kPreference_PinPlusAirHasPinPad, airHasPinPad);
    }

    public void setPinPlusBatteryLevelLowCounter(int counter) {
        setKV(kPreference_PinPlusBatteryLevelLowCounter, counter);
    }

    /**
     * Throws for reader types other than GMX and Air before anything is written.
     */
    public void setPinPlusBluetoothDeviceName(ReaderType readerType, String deviceName) {
        setKV(getKeyForPinPlusBluetoothDeviceName(readerType), deviceName);
    }

    public void setPinPlusGmxBtSmartAddress(String address) {
        setKV(kPreference_PinPlusGmxBtSmartAddress, address);
    }

    /**
     * The ordinal written here is what getPinPlusGmxConnectionMode maps back through
     * ConnectionMode.values().
     */
    public void setPinPlusGmxConnectionMode(ConnectionMode connectionMode) {
        setKV(kPreference_PinPlusConnectionMode, connectionMode.ordinal());
    }

    public void setPinPlusIsPinCSRReader(boolean isPinCSR) {
        setKV(kPreference_PinCSR, isPinCSR);
    }

    public void setPinPlusIsPinLiteReader(boolean isPinLite) {
        setKV(kPreference_PinLite, isPinLite);
    }

    public void setPinPlusIsWubleReader(boolean isWuble) {
        setKV(kPreference_PinPlusWuble, isWuble);
    }

    public void setPinPlusUsesManchesterLib(boolean usesManchesterLib) {
        setKV(kPreference_PinPlusAudioManchester, usesManchesterLib);
    }

    /**
     * Writes the same key that getEmailAddress reads.
     */
    public void setUserName(String userName) {
        setKV(kPreference_UserName, userName);
    }

    /**
     * The referral flags are per merchant. A merchant who dismissed the banner does not hide it
     * for a different merchant on the same device.
     */
    public void setWasReferralBannerDismissed(boolean dismissed) {
        mPreferences.edit().putBoolean(convertToPerMerchantKey(kPreference_ReferralBannerDismissed), dismissed).apply();
    }

    public void setWasReferralBannerSeen(boolean seen) {
        mPreferences.edit().putBoolean(convertToPerMerchantKey(kPreference_ReferralBannerSeen), seen).apply();
    }

    public void setWasReferralButtonTapped(boolean tapped) {
        mPreferences.edit().putBoolean(convertToPerMerchantKey(kPreference_ReferralButtonTapped), tapped).apply();
    }

    /**
     * Defaults to false when unset. Before login, this reads the bare key without a merchant
     * suffix.
     */
    public boolean wasReferralBannerDismissed() {
        return mPreferences.getBoolean(convertToPerMerchantKey(kPreference_ReferralBannerDismissed), false);
    }

    public boolean wasReferralBannerSeen() {
        return mPreferences.getBoolean(convertToPerMerchantKey(kPreference_ReferralBannerSeen), false);
    }

    public boolean wasReferralButtonTapped() {
        return mPreferences.getBoolean(convertToPerMerchantKey(kPreference_ReferralButtonTapped), false);
    }
}
