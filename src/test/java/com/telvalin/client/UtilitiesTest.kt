/*
 * Robolectric tests of small helpers: CredentialCrypto with a keystore key, ObjectPool,
 * GeneratorSequence, PermissionHelper and Logger's user agent. Before each test, the in-memory
 * AndroidKeyStore provider takes the place of any provider of that name, so keys exist only in
 * this process.
 */
package com.telvalin.client

import android.Manifest
import android.util.Base64

import generator.GeneratorSequence

import java.security.KeyStore
import java.security.Security

import javax.crypto.AEADBadTagException

import keystore.AndroidKeyStoreProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import pool.ObjectPool
import pooled.PoolItem

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {

    /** Installs the keystore as the platform does on a device, inside this test's sandbox. */
    @Before
    fun installKeyStore() {
        // Removed first because addProvider ignores a provider whose name is already installed.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
    }

    /**
     * A KeyStore must be loaded before it is read; this alias holds the key that encryption
     * creates.
     */
    private fun key() = (KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        .getEntry("vox_credentials_key", null) as KeyStore.SecretKeyEntry).secretKey

    @Test
    fun credentialsRoundTripUnderOneKeyWithFreshIvs() {
        // Multi-byte and supplementary characters round-trip too.
        for (text in listOf("", "user:secret", "пароль ✓ 🔑")) {
            assertEquals(text, CredentialCrypto.decrypt(CredentialCrypto.encrypt(text)))
        }
        val key = key()
        val first = CredentialCrypto.encrypt("same")
        // Same text, different blobs: each encryption uses a fresh IV.
        assertNotEquals(first, CredentialCrypto.encrypt("same"))
        // The key object is unchanged, so encryption reuses the stored key rather than making a
        // new one.
        assertSame(key, key())
        assertEquals("same", CredentialCrypto.decrypt(first))
    }

    @Test
    fun shortOrAlteredBlobsAreRefused() {
        val short = Base64.encodeToString(ByteArray(12), Base64.NO_WRAP)
        // A 12-byte blob is refused with IllegalArgumentException before any decryption.
        assertThrows(IllegalArgumentException::class.java) { CredentialCrypto.decrypt(short) }
        val blob = Base64.decode(CredentialCrypto.encrypt("secret"), Base64.NO_WRAP)
        // One flipped bit inside the blob makes the authentication tag check fail.
        blob[14] = (blob[14].toInt() xor 1).toByte()
        assertThrows(AEADBadTagException::class.java) {
            CredentialCrypto.decrypt(Base64.encodeToString(blob, Base64.NO_WRAP))
        }
    }

    class Item : PoolItem

    @Test
    fun poolIsLastInFirstOutAndBounded() {
        val pool = ObjectPool(2)
        assertNull(pool.acquire())
        val a = Item()
        val b = Item()
        assertTrue(pool.release(a))
        // Releasing an object already in the pool throws.
        assertThrows(IllegalStateException::class.java) { pool.release(a) }
        assertTrue(pool.release(b))
        // With two objects stored, the pool is full and a third release returns false.
        assertFalse(pool.release(Item()))
        // put on the full pool leaves it as it was, as the next acquires show.
        pool.put(Item())
        // Last in, first out: b was released last.
        assertSame(b, pool.acquire())
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())

        assertThrows(IllegalArgumentException::class.java) { ObjectPool(0) }
        val fixed = ObjectPool()
        fixed.put(a)
        fixed.put(a)
        // With the default capacity, put does not check for duplicates, so the same object twice
        // gives size 2.
        assertEquals(2, fixed.size)
    }

    @Test
    fun generatorStartsInRangeAndFollowsItsRule() {
        val iterator = GeneratorSequence<Int> { it / 2 }.iterator()
        assertTrue(iterator.hasNext())
        val first = iterator.next()
        assertTrue(first in 65536..Int.MAX_VALUE)
        assertTrue(iterator.hasNext())
        // Integer halving: first, then first / 2, then first / 4.
        assertEquals(first / 2, iterator.next())
        assertEquals(first / 4, iterator.next())
    }

    @Test
    fun permissionsAreCheckedWithoutPrompting() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(PermissionHelper.hasPermissions(app, arrayOf(Manifest.permission.RECORD_AUDIO)))
        assertFalse(PermissionHelper.hasPermissions(app, arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)))
        // Every listed permission must be granted; an empty list gives true.
        assertTrue(PermissionHelper.hasPermissions(app, arrayOf()))
    }

    @Test
    fun userAgentJoinsItsParts() {
        assertEquals("Tauri", Logger.Companion.userAgent())
        // With no parts, only the name is returned; each part follows it after a slash.
        assertEquals("Tauri/1/2", Logger.Companion.userAgent("1", "2"))
    }
}
