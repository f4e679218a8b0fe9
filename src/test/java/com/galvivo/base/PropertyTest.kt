/*
 * Checks Property, a key-value store kept per zone in a Properties file in the app's "hivecore"
 * directory. It covers set, get, remove and write, zone switching, the auth.did alias after setup,
 * deletion, and migration of a legacy AES-encrypted file. Property.INSTANCE is shared between
 * tests. reset puts the zone back to REAL and clears HiveLifecycle.isSetup, because both change
 * what reads return.
 */
package com.galvivo.base

import android.util.Base64
import com.galvivo.TestSdk
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Crypto.HashType
import com.prilerex.hivecore.HiveCoreInitializer
import java.io.File
import java.security.MessageDigest
import java.util.Properties
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PropertyTest {
    private val context get() = HiveCoreInitializer.initContext
    private fun storeFile(name: String) = File(context.getDir("hivecore", 0), name)

    @After fun reset() {
        Configuration.zone = Configuration.ZoneType.REAL
        HiveLifecycle.isSetup = false
    }

    @Test fun valuesPersistPerZone() {
        TestSdk.start()
        val store = Property.INSTANCE
        assertTrue(store.setValue("k", "v"))
        // With NotSave a null value is refused and nothing is stored. Without an option, a null is
        // stored and reads back as the empty string.
        assertFalse(store.setValue("n", null, Property.PropertySaveOption.NotSave))
        assertNull(store.getValue("n"))
        assertTrue(store.setValue("e", null))
        assertEquals("", store.getValue("e"))
        assertEquals("def", store.getValue("absent", "def"))
        store.removeValue("e")
        assertNull(store.getValue("e"))
        assertTrue(store.writeProperties())

        // Each zone has its own file, named with the zone as a prefix, and it loads with
        // java.util.Properties.
        val file = storeFile("real_hivesdkv4config.dat")
        assertEquals("v", Properties().apply { file.inputStream().use { load(it) } }.getProperty("k"))

        // Under SANDBOX, reads see that zone's values, where k was never set. Switching back to
        // REAL finds k again.
        Configuration.zone = Configuration.ZoneType.SANDBOX
        assertNull(store.getValue("k"))
        Configuration.zone = Configuration.ZoneType.REAL
        assertEquals("v", store.getValue("k"))

        // After setup the SDK file answers auth.did from authv4.did.
        store.setValue("auth.did", "old")
        store.setValue("authv4.did", "new")
        HiveLifecycle.isSetup = true
        assertEquals("new", store.getValue("auth.did"))
        // The alias applies only to the SDK's file, so another Property file keeps its own
        // auth.did.
        assertEquals("other", Property("other.dat").apply { setValue("auth.did", "other") }.getValue("auth.did"))

        // Deleting removes both the file and the values held in memory.
        assertTrue(store.deletePropertyFile())
        assertFalse(file.exists())
        assertNull(store.getValue("k"))
    }

    @Test fun legacyEncryptedFileIsMigratedOnceAndDeleted() {
        TestSdk.start()
        val legacyName = "real_Hivev2Prop.dat"
        // The legacy key comes from the Android id, or from the file name when there is none. The
        // MD5 digest of its Crypto MD5 hash is the AES/ECB key, and the Base64 ciphertext goes in
        // filesDir.
        val key = Android.internalGetAndroidId() ?: legacyName
        val password = Crypto.createHash(HashType.MD5, key.toByteArray())
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("MD5").digest(password.toByteArray()), "AES"))
        val legacy = File(context.filesDir, legacyName)
        legacy.writeText(Base64.encodeToString(cipher.doFinal("old.key=kept\nblank=\n".toByteArray()), Base64.DEFAULT))

        // A zone change makes the store load again, and a load migrates.
        Configuration.zone = Configuration.ZoneType.SANDBOX
        Property.INSTANCE.getValue("x")
        Configuration.zone = Configuration.ZoneType.REAL
        // The migration carries kept values over, drops blank ones, deletes the legacy file, and
        // writes the values into the new REAL file.
        assertEquals("kept", Property.INSTANCE.getValue("old.key"))
        assertNull(Property.INSTANCE.getValue("blank"))
        assertFalse(legacy.exists())
        assertEquals("kept", Properties().apply { storeFile("real_hivesdkv4config.dat").inputStream().use { load(it) } }.getProperty("old.key"))
    }
}
