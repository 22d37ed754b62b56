package com.sollavan.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app under Robolectric (application, then MainActivity) and prints the texts that the
 * home screen shows. Not part of the test run; the README's start command runs it.
 */
@RunWith(AndroidJUnit4::class)
class StartExample {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("== ${rule.activity.application.javaClass.simpleName} / ${rule.activity.javaClass.simpleName}")
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println(it.text) }
    }
}
