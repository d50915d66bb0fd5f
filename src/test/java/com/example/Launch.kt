/*
 * Renders the launched screen once, both to a PNG file and to a text dump of its semantics tree.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

// Starts the app in Robolectric, outside the normal test run: mvn -q test -Dtest=Launch
// Saves a picture of the screen to target/screen.png and prints what the screen shows.
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Lets composition and layout finish so the decor view has a size.
        composeRule.waitForIdle()
        val screen = composeRule.activity.window.decorView
        // ARGB_8888 keeps full colour and alpha; a zero width or height would make createBitmap
        // throw.
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        // PNG is lossless, so the quality value has no effect; use closes the stream.
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(composeRule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
