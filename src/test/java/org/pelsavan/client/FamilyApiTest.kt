package org.pelsavan.client

import org.junit.Assert.assertEquals
import org.junit.Test

class FamilyApiTest {

    @Test
    fun openConnKeepsTheUrlWithoutTheSettingAndSwapsSchemeAndHostWithIt() {
        val url = "https://family.example/api/family-chat?full=1&limit=5"
        val saved = System.getProperty("family.server")
        try {
            System.clearProperty("family.server")
            assertEquals(url, FamilyApi.openConn(url).url.toString())
            System.setProperty("family.server", "http://127.0.0.1:8099/")
            assertEquals("http://127.0.0.1:8099/api/family-chat?full=1&limit=5", FamilyApi.openConn(url).url.toString())
        } finally {
            if (saved == null) System.clearProperty("family.server") else System.setProperty("family.server", saved)
        }
    }
}
