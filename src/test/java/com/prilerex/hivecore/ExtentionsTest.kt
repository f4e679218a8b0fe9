/*
 * Covers the hivecore extension functions: the null-aware JSON readers, the similar comparison of
 * JSON values, UUID-to-bytes conversion, reading a Java-serialized map from bytes, and starting an
 * activity with errors caught. The tests are independent and each checks its function on edge
 * inputs.
 */
package com.prilerex.hivecore

import android.app.Activity
import android.content.Intent
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExtentionsTest {

    /**
     * A JSON null and a missing key both read as null, and a number reads as its text ("5").
     * Boolean text matches regardless of case ("TRUE"), while "yes" is not a boolean and reads as
     * null.
     */
    @Test fun jsonReadersTreatNullAndCaseAsTheCommentsSay() {
        val json = JSONObject("""{"n":null,"i":5,"b":"TRUE","y":"yes","f":false}""")
        assertNull(json.optStringOrNull("n"))
        assertNull(json.optStringOrNull("missing"))
        assertEquals("5", json.optStringOrNull("i"))
        assertEquals(true, json.optBooleanOrNull("b"))
        assertEquals(false, json.optBooleanOrNull("f"))
        assertNull(json.optBooleanOrNull("y"))
    }

    /**
     * Key order and 1 versus 1.0 do not matter, even when nested in arrays. The string "1" versus
     * the number 1, an extra key, a different array order, or a JSONArray against a String each
     * make the values unequal.
     */
    @Test fun similarIgnoresOrderAndNumberFormButNotType() {
        assertTrue(JSONObject("""{"a":1,"b":[1,{"c":"x"}]}""").similar(JSONObject("""{"b":[1.0,{"c":"x"}],"a":1.0}""")))
        assertFalse(JSONObject("""{"a":"1"}""").similar(JSONObject("""{"a":1}""")))
        assertFalse(JSONObject("""{"a":1}""").similar(JSONObject("""{"a":1,"b":2}""")))
        assertFalse(JSONArray("[1,2]").similar(JSONArray("[2,1]")))
        assertFalse(JSONArray("[1]").similar("[1]"))
    }

    /**
     * A UUID converts to 16 bytes and back unchanged. Bytes from ObjectOutputStream read back as
     * the map, and bytes that are not a serialized stream give null instead of an exception.
     */
    @Test fun uuidBytesAndSerializedMaps() {
        val uuid = UUID.randomUUID()
        assertEquals(16, uuid.asBytes().size)
        assertEquals(uuid, uuid.asBytes().asUuid())

        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(hashMapOf("k" to 1)) } }.toByteArray()
        assertEquals(mapOf("k" to 1), bytes.toMutableMap<String, Int>())
        assertNull(byteArrayOf(1, 2, 3).toMutableMap<String, Int>())
    }

    @Test fun startingAMissingActivityReportsInsteadOfThrowing() {
        val app = RuntimeEnvironment.getApplication()
        // With activity checking on, Robolectric throws ActivityNotFoundException for an
        // unresolvable intent. startActivityCatching passes that exception to the callback. With
        // checking off, the start-for-result call is simply recorded.
        shadowOf(app).checkActivities(true)
        var error: Throwable? = null
        app.startActivityCatching(Intent("no.such.ACTION").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) { error = it }
        assertTrue(error is android.content.ActivityNotFoundException)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).checkActivities(false)
        activity.startActivityForResultCatching(Intent("some.ACTION"), 7)
        assertEquals("some.ACTION", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }
}
