package com.calsavex

import com.adsdk.model.TemplateData
import com.lorradex.adtemplate.AdTemplates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdTemplatesTest {

    private fun layout(type: Int) = AdTemplates().getTemplate(TemplateData(), 0, type)

    @Test
    fun eachAdTypeGetsItsLayout() {
        assertTrue(layout(2).contains("id: \"convertViewShowPlayButtonFrame_0e525b\""))
        assertTrue(layout(4).contains("\"sdk_version\": \"2.0.0\""))
        assertTrue(layout(4).contains("convertViewShowPlayButtonFrame_6cf38b"))
        assertTrue(layout(15).contains("id: \"logo_container\""))
        assertFalse(layout(15).contains("convertViewShowPlayButtonFrame"))
        assertTrue(layout(3).contains("sdk_version: \"1.0.0\""))
        assertEquals(layout(2), layout(99))
    }
}
