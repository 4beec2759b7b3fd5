/*
 * Tests the app lock and the settings that survive a restart. setPin saves the PIN 1234 in
 * Settings. A restart must then show the lock screen until the right PIN or a biometric success
 * from ShadowBiometricPrompt opens it. Turning the lock on without a PIN is refused, and dark mode
 * stays on after a restart.
 */
package com.example

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt

class LockTest : AppTest() {

    private fun setPin() {
        launch()
        click("Settings")
        type("4-digit PIN", "1234")
        click("Set PIN")
    }

    @Test fun pinLocksTheRestartedAppAndOnlyTheRightPinOpensIt() {
        setPin()
        restart()
        assertTrue(shows("App locked"))
        assertFalse(shows("Home"))
        type("4-digit PIN", "0000")
        click("Unlock")
        // A wrong PIN shows the error and keeps the lock screen.
        assertTrue(shows("Wrong PIN") && shows("App locked"))
        type("4-digit PIN", "1234")
        click("Unlock")
        assertTrue(shows("Home"))
    }

    @Test fun biometricSuccessUnlocks() {
        setPin()
        click("Biometric unlock")
        restart()
        click("Use biometric")
        // Asking for biometrics alone does not unlock: the screen stays locked until the prompt
        // reports success.
        assertTrue(shows("App locked"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertTrue(shows("Home"))
    }

    @Test fun lockWithoutPinIsRefused() {
        launch()
        click("Settings")
        click("App lock")
        assertTrue(shows("Please set a 4-digit PIN first"))
        // The refused toggle must stay off, not just show the message.
        assertFalse(isOn("App lock"))
    }

    @Test fun darkModeIsKeptAcrossRestart() {
        launch()
        click("Settings")
        assertFalse(isOn("Dark mode"))
        click("Dark mode")
        restart()
        click("Settings")
        assertTrue(isOn("Dark mode"))
    }
}
