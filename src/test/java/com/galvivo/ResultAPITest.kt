/*
 * Checks how ResultAPI picks its category (errorCode) from the constructor used. No arguments
 * gives success, and an explicit category is kept. A code alone takes the code's own category.
 * isSuccess, read as a property and called as a method, needs the success category, not only the
 * Success code.
 */
package com.galvivo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ResultAPITest {
    @Test fun eachConstructorFormHasItsCategory() {
        val ok = ResultAPI()
        assertEquals(ResultAPI.SUCCESS, ok.errorCode)
        assertEquals(ResultAPI.Code.Success, ok.code)
        assertTrue(ok.isSuccess && ok.isSuccess())

        val given = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, "down")
        assertEquals(ResultAPI.NETWORK, given.errorCode)
        assertEquals("down", given.message)
        assertFalse(given.isSuccess || given.isSuccess())

        assertEquals(ResultAPI.NOT_SUPPORTED, ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket).errorCode)
        // Without a category the code's own one is taken.
        assertEquals(ResultAPI.CANCELED, ResultAPI(ResultAPI.Code.ProviderLoginExceptionCanceled, "").errorCode)
        // A success code under a failing category is no success.
        assertFalse(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.Success).isSuccess)
        // toString includes the code's name.
        assertTrue(given.toString().contains("IAPV4NetworkError"))
    }
}
